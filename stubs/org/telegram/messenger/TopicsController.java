// Stand-in for the messenger core's TopicsController: the forum topics of the account's forum chats, kept in
// memory and loaded from the messenger server stand-in (see README).
package org.telegram.messenger;

import androidx.collection.LongSparseArray;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;

public class TopicsController {

    public final int currentAccount;
    private final LongSparseArray<ArrayList<TLRPC.TL_forumTopic>> topicsByChatId = new LongSparseArray<>();
    private final LongSparseArray<Boolean> loading = new LongSparseArray<>();

    public TopicsController(int num) {
        currentAccount = num;
    }

    public ArrayList<TLRPC.TL_forumTopic> getTopics(long chatId) {
        return topicsByChatId.get(chatId);
    }

    public void preloadTopics(long chatId) {
        if (topicsByChatId.get(chatId) == null) {
            loadTopics(chatId);
        }
    }

    // Fetches the chat's topics and posts topicsDidLoaded (chatId, true).
    public void loadTopics(long chatId) {
        if (Boolean.TRUE.equals(loading.get(chatId))) {
            return;
        }
        loading.put(chatId, true);
        MessagesController controller = MessagesController.getInstance(currentAccount);
        TLRPC.TL_channels_getForumTopics req = new TLRPC.TL_channels_getForumTopics();
        req.channel = controller.getInputChannel(chatId);
        // Only one page of at most 100 topics is requested and later pages are never fetched,
        // whereas the core's controller keeps paging through a forum's topics by offset.
        req.limit = 100;
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            loading.remove(chatId);
            if (response instanceof TLRPC.TL_messages_forumTopics) {
                TLRPC.TL_messages_forumTopics res = (TLRPC.TL_messages_forumTopics) response;
                controller.putUsers(res.users, false);
                controller.putChats(res.chats, false);
                topicsByChatId.put(chatId, new ArrayList<>(res.topics));
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.topicsDidLoaded, chatId, true);
            } else if (error != null) {
                FileLog.e("loadTopics: " + error.text);
            }
        }));
    }
}
