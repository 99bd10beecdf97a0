// Stand-in for the messenger core's SharedPrefsHelper: small per-account flags kept in the account's main
// settings (see README).
package org.telegram.messenger;

public class SharedPrefsHelper {

    public static boolean isWebViewConfirmShown(int currentAccount, long botId) {
        return MessagesController.getMainSettings(currentAccount).getBoolean("confirmedWebViewsStart_" + botId, false);
    }

    public static void setWebViewConfirmShown(int currentAccount, long botId, boolean value) {
        MessagesController.getMainSettings(currentAccount).edit().putBoolean("confirmedWebViewsStart_" + botId, value).apply();
    }
}
