// Stand-in for the messenger core's NotificationsController: per-dialog mute settings of one account,
// kept in the account's notify settings (see README).
package org.telegram.messenger;

import android.content.SharedPreferences;

public class NotificationsController {

    public static final String EXTRA_DIALOG_ID = "dialog_id";

    private static final NotificationsController[] Instance = new NotificationsController[UserConfig.MAX_ACCOUNT_COUNT];

    public final int currentAccount;

    public static NotificationsController getInstance(int num) {
        NotificationsController localInstance = Instance[num];
        if (localInstance == null) {
            synchronized (NotificationsController.class) {
                localInstance = Instance[num];
                if (localInstance == null) {
                    Instance[num] = localInstance = new NotificationsController(num);
                }
            }
        }
        return localInstance;
    }

    public NotificationsController(int instance) {
        currentAccount = instance;
    }

    private SharedPreferences preferences() {
        return MessagesController.getMainSettings(currentAccount);
    }

    public void muteDialog(long dialogId, boolean mute) {
        // The mute is a plain boolean under notify_muted_<id>, with no mute-until time. The core
        // instead keeps an int notify2_ setting per dialog.
        preferences().edit().putBoolean("notify_muted_" + dialogId, mute).apply();
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.updateInterfaces, MessagesController.UPDATE_MASK_CHAT);
    }

    public boolean isDialogMuted(long dialogId) {
        return preferences().getBoolean("notify_muted_" + dialogId, false);
    }
}
