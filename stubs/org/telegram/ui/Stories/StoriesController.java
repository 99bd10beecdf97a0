// Stand-in for the messenger core's StoriesController: the stories of the account's dialogs, read from
// the messenger server stand-in's stories.json (beside messenger-data.json): each peer with the captions
// of its stories (see README).
package org.telegram.ui.Stories;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.server.MessengerServer;
import org.telegram.tgnet.tl.TL_stories;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class StoriesController {

    public final int currentAccount;
    public final ArrayList<TL_stories.PeerStories> dialogListStories = new ArrayList<>();

    public StoriesController(int currentAccount) {
        this.currentAccount = currentAccount;
        try (InputStream in = MessengerServer.class.getResourceAsStream("stories.json")) {
            if (in == null) {
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            JSONArray peers = new JSONObject(out.toString(StandardCharsets.UTF_8.name())).getJSONArray("stories");
            int storyId = 1;
            for (int i = 0; i < peers.length(); i++) {
                JSONObject item = peers.getJSONObject(i);
                long peerId = item.getLong("peer");
                TL_stories.PeerStories stories = new TL_stories.PeerStories();
                stories.peer = peerId > 0 ? new TLRPC.TL_peerUser() : new TLRPC.TL_peerChannel();
                if (peerId > 0) {
                    stories.peer.user_id = peerId;
                } else {
                    stories.peer.channel_id = -peerId;
                }
                JSONArray captions = item.getJSONArray("captions");
                for (int j = 0; j < captions.length(); j++) {
                    TL_stories.StoryItem story = new TL_stories.StoryItem();
                    story.id = storyId++;
                    story.caption = captions.getString(j);
                    story.dialogId = peerId;
                    stories.stories.add(story);
                }
                dialogListStories.add(stories);
            }
        } catch (Exception e) {
            throw new IllegalStateException("stories.json", e);
        }
    }

    // Story media come through FileLoader, which loads only what is cached: nothing to fetch ahead.
    public void preloadUserStories(TL_stories.PeerStories userStories) {
    }
}
