// Stand-in for the messenger core's UserConfig: one account (account 0), signed out on a fresh install; LoginActivity's
// signIn makes it the messenger server stand-in's own user, kept for the next start, and logOut signs it out through the
// app's logout; per-account settings live in its SharedPreferences (see README).
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;

import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.server.MessengerServer;

public class UserConfig {

    public static final int MAX_ACCOUNT_COUNT = 4;
    public static int selectedAccount;

    private static final UserConfig[] Instance = new UserConfig[MAX_ACCOUNT_COUNT];

    public final int currentAccount;
    private long clientUserId;
    private String clientPhone;
    public boolean suggestContacts = true;
    private int lastSendMessageId = -210000;
    private TLRPC.User currentUser;
    private boolean configLoaded;

    public static UserConfig getInstance(int num) {
        UserConfig localInstance = Instance[num];
        if (localInstance == null) {
            synchronized (UserConfig.class) {
                localInstance = Instance[num];
                if (localInstance == null) {
                    Instance[num] = localInstance = new UserConfig(num);
                }
            }
        }
        return localInstance;
    }

    public UserConfig(int instance) {
        currentAccount = instance;
    }

    public static int getActivatedAccountsCount() {
        int count = 0;
        for (int a = 0; a < MAX_ACCOUNT_COUNT; a++) {
            if (getInstance(a).isClientActivated()) {
                count++;
            }
        }
        return count;
    }

    public SharedPreferences getPreferences() {
        String name = currentAccount == 0 ? "userconfing" : "userconfig" + currentAccount;
        return ApplicationLoader.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    // Account 0 is the server stand-in's own user once it has signed in; the other slots stay empty.
    public void loadConfig() {
        synchronized (this) {
            if (configLoaded) {
                return;
            }
            configLoaded = true;
            suggestContacts = getPreferences().getBoolean("suggestContacts", true);
            if (currentAccount == 0) {
                TLRPC.User self = MessengerServer.getInstance().getSelfUser();
                if (self != null && self.id == getPreferences().getLong("clientUserId", 0)) {
                    setCurrentUser(self);
                }
            }
        }
    }

    // Local ids of messages on their way to the server count down from -210000.
    public int getNewMessageId() {
        synchronized (this) {
            return lastSendMessageId--;
        }
    }

    public void saveConfig(boolean withFile) {
        loadConfig();
        getPreferences().edit().putBoolean("suggestContacts", suggestContacts).putLong("clientUserId", clientUserId).apply();
    }

    public void setCurrentUser(TLRPC.User user) {
        synchronized (this) {
            currentUser = user;
            clientUserId = user.id;
            clientPhone = user.phone;
        }
    }

    /** The sign-in's last step: the account becomes the server stand-in's own user when the number is its phone. */
    public boolean signIn(String phone) {
        TLRPC.User self = MessengerServer.getInstance().getSelfUser();
        if (self == null || phone == null || !phone.equals(self.phone)) {
            return false;
        }
        setCurrentUser(self);
        saveConfig(false);
        return true;
    }

    /** The core's log-out: the app's own logout (its push tokens and backend session) runs, the account is signed out and the sign-in screen shows. */
    public void logOut() {
        com.dalsaLix.fork.extensions.ForkControllerExtKt.forkController(currentAccount).logout();
        synchronized (this) {
            currentUser = null;
            clientUserId = 0;
            clientPhone = null;
        }
        saveConfig(false);
        AndroidUtilities.runOnUIThread(() -> {
            if (org.telegram.ui.LaunchActivity.instance != null) {
                org.telegram.ui.LaunchActivity.instance.presentFragment(new org.telegram.ui.LoginActivity(), true, true);
            }
        });
    }

    public TLRPC.User getCurrentUser() {
        loadConfig();
        synchronized (this) {
            return currentUser;
        }
    }

    public long getClientUserId() {
        loadConfig();
        synchronized (this) {
            return currentUser != null ? currentUser.id : 0;
        }
    }

    /** The account's phone, empty while it is signed out. */
    public String getClientPhone() {
        loadConfig();
        return clientPhone != null ? clientPhone : "";
    }

    public boolean isClientActivated() {
        loadConfig();
        synchronized (this) {
            return currentUser != null;
        }
    }

    public boolean isPremium() {
        TLRPC.User user = getCurrentUser();
        return user != null && user.premium;
    }

    public boolean isSelf(long id) {
        return id != 0 && id == getClientUserId();
    }
}
