// Stand-in for the messenger core's StoriesController: the stories of the account's dialogs. The messenger
// server stand-in serves no stories, so the list starts empty (see README).
package org.telegram.ui.Stories;

import org.telegram.tgnet.tl.TL_stories;

import java.util.ArrayList;

public class StoriesController {

    public final int currentAccount;
    public final ArrayList<TL_stories.PeerStories> dialogListStories = new ArrayList<>();

    public StoriesController(int currentAccount) {
        this.currentAccount = currentAccount;
    }

    // Story media come through FileLoader, which loads only what is cached: nothing to fetch ahead.
    public void preloadUserStories(TL_stories.PeerStories userStories) {
    }
}
