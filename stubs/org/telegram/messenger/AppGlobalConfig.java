// Stand-in for the messenger core's AppGlobalConfig: the server's app-config values of one account, each
// kept in the account's main settings under its config key, with the default the app starts from (see README).
package org.telegram.messenger;

import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class AppGlobalConfig {

    private static final AppGlobalConfig[] Instance = new AppGlobalConfig[UserConfig.MAX_ACCOUNT_COUNT];

    public final int currentAccount;
    public final BooleanValue walletAvailable;
    public final StringSetValue walletCardBgGifts;
    public final StringValue premiumBotUsername;

    public static AppGlobalConfig getInstance(int num) {
        AppGlobalConfig localInstance = Instance[num];
        if (localInstance == null) {
            synchronized (AppGlobalConfig.class) {
                localInstance = Instance[num];
                if (localInstance == null) {
                    Instance[num] = localInstance = new AppGlobalConfig(num);
                }
            }
        }
        return localInstance;
    }

    public AppGlobalConfig(int account) {
        currentAccount = account;
        walletAvailable = new BooleanValue("wallet_available", true);
        walletCardBgGifts = new StringSetValue("wallet_card_bg_gifts");
        premiumBotUsername = new StringValue("premium_bot_username");
    }

    private SharedPreferences preferences() {
        return MessagesController.getMainSettings(currentAccount);
    }

    public class BooleanValue {
        private final String key;
        private final boolean defaultValue;

        BooleanValue(String key, boolean defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }

        public boolean get() {
            return preferences().getBoolean(key, defaultValue);
        }

        public void set(boolean value) {
            preferences().edit().putBoolean(key, value).apply();
        }
    }

    public class StringSetValue {
        private final String key;

        StringSetValue(String key) {
            this.key = key;
        }

        public Set<String> get() {
            return new HashSet<>(preferences().getStringSet(key, new HashSet<>()));
        }

        public void set(Set<String> value) {
            preferences().edit().putStringSet(key, value).apply();
        }
    }

    public class StringValue {
        private final String key;

        StringValue(String key) {
            this.key = key;
        }

        public String get() {
            return preferences().getString(key, null);
        }

        public void set(String value) {
            preferences().edit().putString(key, value).apply();
        }
    }
}
