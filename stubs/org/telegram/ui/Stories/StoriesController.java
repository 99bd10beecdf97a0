// Stand-in for the messenger core's StoriesController: the stories of the account's dialogs, read from
// the messenger server stand-in's stories.json (beside messenger-data.json): each peer with the captions
// of its stories (see README). Its peers' users and chats come from the server into MessagesController, as the
// core's stories answer carries them.
package org.telegram.ui.Stories;

import org.json.JSONArray;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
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
        // Unlike the messenger core's controller, which asks the server for the stories of the
        // account's dialogs, this stub reads them once from a bundled JSON resource when it is
        // constructed and never refreshes them. A missing resource leaves the list empty, and any
        // read or parse error throws. Each story carries only a caption and no media, and ids
        // count up from 1 across all peers.
        try (InputStream in = MessengerServer.class.getResourceAsStream("stories.json")) {
            if (in == null) {
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            JSONArray peers = new JSONObject(out.toString(StandardCharsets.UTF_8.name())).getJSONArray("stories");
            int storyId = 1;
            TLRPC.TL_users_getUsers users = new TLRPC.TL_users_getUsers();
            for (int i = 0; i < peers.length(); i++) {
                JSONObject item = peers.getJSONObject(i);
                long peerId = item.getLong("peer");
                TL_stories.PeerStories stories = new TL_stories.PeerStories();
                stories.peer = peerId > 0 ? new TLRPC.TL_peerUser() : new TLRPC.TL_peerChannel();
                if (peerId > 0) {
                    stories.peer.user_id = peerId;
                    TLRPC.TL_inputUser user = new TLRPC.TL_inputUser();
                    user.user_id = peerId;
                    users.id.add(user);
                } else {
                    stories.peer.channel_id = -peerId;
                    TLRPC.TL_channels_getFullChannel channel = new TLRPC.TL_channels_getFullChannel();
                    channel.channel = new TLRPC.TL_inputChannel();
                    channel.channel.channel_id = -peerId;
                    loadPeers(channel);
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
            loadPeers(users);
        } catch (Exception e) {
            throw new IllegalStateException("stories.json", e);
        }
    }

    private void loadPeers(TLObject request) {
        ConnectionsManager.getInstance(currentAccount).sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            MessagesController controller = MessagesController.getInstance(currentAccount);
            if (response instanceof TLRPC.Vector) {
                for (Object user : ((TLRPC.Vector) response).objects) {
                    controller.putUser((TLRPC.User) user, false);
                }
            } else if (response instanceof TLRPC.TL_messages_chatFull) {
                controller.putChats(((TLRPC.TL_messages_chatFull) response).chats, false);
            }
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.storiesUpdated);
        }));
    }

    // Story media come through FileLoader, which loads only what is cached: nothing to fetch ahead.
    public void preloadUserStories(TL_stories.PeerStories userStories) {
    }
}
