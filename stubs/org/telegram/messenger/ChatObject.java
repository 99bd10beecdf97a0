// Stand-in for the messenger core's ChatObject: what kind of chat it is and what the user may do in it (see README).
package org.telegram.messenger;

import android.text.TextUtils;

import org.telegram.tgnet.TLRPC;

public class ChatObject {

    public static final int ACTION_PIN = 0;
    public static final int ACTION_CHANGE_INFO = 1;
    public static final int ACTION_BLOCK_USERS = 2;
    public static final int ACTION_INVITE = 3;
    public static final int ACTION_ADD_ADMINS = 4;
    public static final int ACTION_POST = 5;
    public static final int ACTION_SEND = 6;
    public static final int ACTION_DELETE_MESSAGES = 13;

    public static boolean isChannel(TLRPC.Chat chat) {
        return chat instanceof TLRPC.TL_channel || chat != null && (chat.broadcast || chat.megagroup || chat.gigagroup);
    }

    public static boolean isChannelAndNotMegaGroup(TLRPC.Chat chat) {
        return isChannel(chat) && !isMegagroup(chat);
    }

    public static boolean isMegagroup(TLRPC.Chat chat) {
        return chat != null && (chat.megagroup || chat.gigagroup);
    }

    public static boolean isForum(TLRPC.Chat chat) {
        return chat != null && chat.forum;
    }

    // Channel-run direct-message forums are not part of this build's core.
    public static boolean isMonoForum(TLRPC.Chat chat) {
        return false;
    }

    // A group of either kind: a basic group or a supergroup.
    public static boolean isCommunity(TLRPC.Chat chat) {
        return chat != null && (!isChannel(chat) || isMegagroup(chat));
    }

    public static boolean isCreator(TLRPC.Chat chat) {
        return chat != null && chat.creator;
    }

    public static boolean isNotInChat(TLRPC.Chat chat) {
        return chat == null || chat.left || chat.deactivated;
    }

    public static boolean isInChat(TLRPC.Chat chat) {
        return !isNotInChat(chat);
    }

    public static boolean hasAdminRights(TLRPC.Chat chat) {
        return chat != null && (chat.creator || chat.admin_rights != null);
    }

    public static boolean canUserDoAction(TLRPC.Chat chat, int action) {
        if (chat == null) {
            return false;
        }
        if (chat.creator) {
            return true;
        }
        if (action == ACTION_DELETE_MESSAGES) {
            return chat.admin_rights != null && chat.admin_rights.delete_messages;
        }
        if (action == ACTION_SEND) {
            // Bans are not consulted here, unlike the real class: anyone still in a group may
            // send.
            return !isChannelAndNotMegaGroup(chat) && !isNotInChat(chat);
        }
        // Unlike the real ChatObject, which checks the admin right matching each action along with
        // default and per-user bans, every action but delete and send here rests only on
        // admin_rights.other.
        return chat.admin_rights != null && chat.admin_rights.other;
    }

    public static boolean canSendMessages(TLRPC.Chat chat) {
        return canWriteToChat(chat);
    }

    public static boolean canWriteToChat(TLRPC.Chat chat) {
        if (chat == null || isNotInChat(chat)) {
            return false;
        }
        if (isChannelAndNotMegaGroup(chat)) {
            return chat.creator || chat.admin_rights != null;
        }
        return true;
    }

    public static String getPublicUsername(TLRPC.Chat chat) {
        if (chat == null) {
            return null;
        }
        if (!TextUtils.isEmpty(chat.username)) {
            return chat.username;
        }
        if (chat.usernames != null) {
            for (TLRPC.TL_username u : chat.usernames) {
                if (u != null && u.active && !TextUtils.isEmpty(u.username)) {
                    return u.username;
                }
            }
        }
        return null;
    }

    public static boolean isPublic(TLRPC.Chat chat) {
        return !TextUtils.isEmpty(getPublicUsername(chat));
    }
}
