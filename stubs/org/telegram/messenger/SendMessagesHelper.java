// Stand-in for the messenger core's SendMessagesHelper: sends text messages of one account through
// ConnectionsManager and hands the server's updates to MessagesController (see README).
package org.telegram.messenger;

import android.net.Uri;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

public class SendMessagesHelper {

    private static final SendMessagesHelper[] Instance = new SendMessagesHelper[UserConfig.MAX_ACCOUNT_COUNT];

    public final int currentAccount;

    public static class SendingMediaInfo {
        public Uri uri;
        public String path;
        public String caption;
        public int ttl;
        public boolean isVideo;
        public boolean canDeleteAfter;
    }

    public static class SendMessageParams {
        public String message;
        public long peer;
        public MessageObject replyToMsg;
        public MessageObject replyToTopMsg;
        public boolean notify = true;
        public int scheduleDate;

        public static SendMessageParams of(String string, long dialogId) {
            SendMessageParams params = new SendMessageParams();
            params.message = string;
            params.peer = dialogId;
            return params;
        }
    }

    public static SendMessagesHelper getInstance(int num) {
        SendMessagesHelper localInstance = Instance[num];
        if (localInstance == null) {
            synchronized (SendMessagesHelper.class) {
                localInstance = Instance[num];
                if (localInstance == null) {
                    Instance[num] = localInstance = new SendMessagesHelper(num);
                }
            }
        }
        return localInstance;
    }

    public SendMessagesHelper(int instance) {
        currentAccount = instance;
    }

    public void sendMessage(SendMessageParams params) {
        if (params == null || params.message == null || params.message.trim().isEmpty()) {
            return;
        }
        TLRPC.TL_messages_sendMessage req = new TLRPC.TL_messages_sendMessage();
        req.peer = MessagesController.getInstance(currentAccount).getInputPeer(params.peer);
        req.message = params.message;
        req.silent = !params.notify;
        req.random_id = Utilities.random.nextLong();
        if (params.replyToTopMsg != null) {
            req.top_msg_id = params.replyToTopMsg.getId();
        }
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> {
            if (response instanceof TLRPC.Updates) {
                MessagesController.getInstance(currentAccount).processUpdates((TLRPC.Updates) response, false);
            } else if (error != null) {
                FileLog.e("sendMessage: " + error.text);
            }
        });
    }
}
