// Stand-in for the messenger core's DialogObject: dialog ids (users > 0, chats and channels < 0) and the
// bot-API form of peer ids (channels as -100…) (see README).
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

public class DialogObject {

    private static final long CHANNEL_BOT_API_OFFSET = 1000000000000L;

    public static boolean isUserDialog(long dialogId) {
        return dialogId > 0;
    }

    public static boolean isChatDialog(long dialogId) {
        return dialogId < 0;
    }

    // Secret chats are not part of this build's core: no dialog is encrypted.
    public static boolean isEncryptedDialog(long dialogId) {
        return false;
    }

    public static long getPeerDialogId(TLRPC.Peer peer) {
        if (peer == null) {
            return 0;
        }
        if (peer instanceof TLRPC.TL_peerChannel || peer.channel_id != 0) {
            return -peer.channel_id;
        } else if (peer instanceof TLRPC.TL_peerChat || peer.chat_id != 0) {
            return -peer.chat_id;
        }
        return peer.user_id;
    }

    public static long getPeerDialogId(TLRPC.InputPeer peer) {
        if (peer == null) {
            return 0;
        }
        if (peer.channel_id != 0) {
            return -peer.channel_id;
        } else if (peer.chat_id != 0) {
            return -peer.chat_id;
        }
        return peer.user_id;
    }

    public static long getPeerBotApiId(TLRPC.Peer peer) {
        if (peer == null) {
            return 0;
        }
        if (peer instanceof TLRPC.TL_peerChannel || peer.channel_id != 0) {
            return -CHANNEL_BOT_API_OFFSET - peer.channel_id;
        } else if (peer instanceof TLRPC.TL_peerChat || peer.chat_id != 0) {
            return -peer.chat_id;
        }
        return peer.user_id;
    }

    public static TLRPC.Peer getPeerFromBotApiId(Long botApiId) {
        if (botApiId == null || botApiId == 0) {
            return null;
        }
        TLRPC.Peer peer;
        if (botApiId <= -CHANNEL_BOT_API_OFFSET) {
            peer = new TLRPC.TL_peerChannel();
            peer.channel_id = -botApiId - CHANNEL_BOT_API_OFFSET;
        } else if (botApiId < 0) {
            peer = new TLRPC.TL_peerChat();
            peer.chat_id = -botApiId;
        } else {
            peer = new TLRPC.TL_peerUser();
            peer.user_id = botApiId;
        }
        return peer;
    }

    // A negative dialog id is a channel's when the chat is known as one, else a basic group's.
    public static long getDialogBotApiId(long dialogId) {
        if (dialogId >= 0) {
            return dialogId;
        }
        TLRPC.Chat chat = MessagesController.getInstance(UserConfig.selectedAccount).getChat(-dialogId);
        return ChatObject.isChannel(chat) ? -CHANNEL_BOT_API_OFFSET + dialogId : dialogId;
    }

    public static void initDialog(TLRPC.Dialog dialog) {
        if (dialog == null || dialog.id != 0 || dialog.peer == null) {
            return;
        }
        dialog.id = getPeerDialogId(dialog.peer);
    }
}
