// Stand-in for the messenger core's UserObject: user names and kinds (see README).
package org.telegram.messenger;

import android.text.TextUtils;

import org.telegram.tgnet.TLRPC;

public class UserObject {

    public static final long REPLY_BOT = 1271266957L;
    public static final long ANONYMOUS = 2666000L;

    public static boolean isDeleted(TLRPC.User user) {
        return user == null || user.deleted;
    }

    public static boolean isUserSelf(TLRPC.User user) {
        return user != null && user.self;
    }

    // The service notifications account and the system bots.
    public static boolean isService(long userId) {
        return userId == 777000 || userId == 42777;
    }

    public static String getUserName(TLRPC.User user) {
        if (user == null || isDeleted(user)) {
            // This and the other "Deleted Account" returns here are fixed English text, where the
            // core's UserObject reads a localized string for deleted or hidden accounts.
            return "Deleted Account";
        }
        String name = ContactsController.formatName(user.first_name, user.last_name);
        return name.length() != 0 || TextUtils.isEmpty(user.phone) ? name : "+" + user.phone;
    }

    public static String getPublicUsername(TLRPC.User user) {
        if (user == null) {
            return null;
        }
        if (!TextUtils.isEmpty(user.username)) {
            return user.username;
        }
        if (user.usernames != null) {
            for (TLRPC.TL_username u : user.usernames) {
                if (u != null && u.active && !TextUtils.isEmpty(u.username)) {
                    return u.username;
                }
            }
        }
        return null;
    }

    public static String getFirstName(TLRPC.User user) {
        return getFirstName(user, true);
    }

    public static String getFirstName(TLRPC.User user, boolean allowShort) {
        if (user == null || isDeleted(user)) {
            return "DELETED";
        }
        String name = user.first_name;
        if (TextUtils.isEmpty(name)) {
            name = user.last_name;
        } else if (!allowShort && name.length() <= 2) {
            return ContactsController.formatName(user.first_name, user.last_name);
        }
        return !TextUtils.isEmpty(name) ? name : "Deleted Account";
    }

    public static String getForcedFirstName(TLRPC.User user) {
        if (user == null || isDeleted(user)) {
            return "Deleted Account";
        }
        String name = user.first_name;
        if (TextUtils.isEmpty(name)) {
            name = user.last_name;
        }
        if (name == null) {
            return "Deleted Account";
        }
        int index = name.indexOf(" ", 2);
        return index >= 0 ? name.substring(0, index) : name;
    }
}
