// Stand-in for the messenger core's LiteMode: which heavy effects are on (a bit mask kept in the
// global settings) and whether the system's battery saver turns them off (see README).
package org.telegram.messenger;

import android.content.Context;
import android.os.PowerManager;

public class LiteMode {

    public static final int FLAGS_ALL = 0xFFFFFFFF;

    private static final String KEY = "lite_mode";

    public static int getValue() {
        return MessagesController.getGlobalMainSettings().getInt(KEY, FLAGS_ALL);
    }

    public static boolean isEnabled(int flag) {
        return (getValue() & flag) != 0 && !isPowerSaverApplied();
    }

    public static void toggleFlag(int flag, boolean enabled) {
        int value = enabled ? getValue() | flag : getValue() & ~flag;
        MessagesController.getGlobalMainSettings().edit().putInt(KEY, value).apply();
    }

    public static boolean isPowerSaverApplied() {
        PowerManager pm = (PowerManager) ApplicationLoader.applicationContext.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isPowerSaveMode();
    }
}
