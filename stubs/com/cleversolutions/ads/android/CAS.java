// Stand-in for the CAS ads SDK's entry point: settings, targeting and the manager builder.
package com.cleversolutions.ads.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cleversolutions.ads.ConsentFlow;
import com.cleversolutions.ads.InitialConfiguration;
import com.cleversolutions.ads.InitializationListener;

import java.util.HashMap;
import java.util.Map;

public final class CAS {
    public static final AdsSettings settings = new AdsSettings();
    public static final TargetingOptions targetingOptions = new TargetingOptions();
    /** The last manager built, or null before the first build. */
    public static volatile Manager manager;

    private CAS() {}

    public static ManagerBuilder buildManager() {
        return new ManagerBuilder();
    }

    public static final class AdsSettings {
        public boolean debugMode;
        /** 0 = undefined, 1 = accepted, 2 = denied. */
        public int userConsent;
        public boolean mutedAdSounds;
        public boolean allowInterstitialAdsWhenVideoCostAreLower = true;
        /** Minimum seconds between interstitial impressions. */
        public int interstitialInterval;
        /** 5 = manual loading only. */
        public int loadingMode;

        public void setDebugMode(boolean enabled) {
            debugMode = enabled;
        }
    }

    public static final class TargetingOptions {
        public String userID;
    }

    public static final class Manager {
        public final String casId;
        public final boolean testMode;
        public final Map<String, String> mediationExtras;

        Manager(String casId, boolean testMode, Map<String, String> mediationExtras) {
            this.casId = casId;
            this.testMode = testMode;
            this.mediationExtras = mediationExtras;
        }
    }

    public static final class ManagerBuilder {
        private String casId = "";
        private boolean testMode;
        private ConsentFlow consentFlow;
        private final Map<String, String> extras = new HashMap<>();
        private InitializationListener listener;

        public ManagerBuilder withCasId(String casId) {
            this.casId = casId;
            return this;
        }

        public ManagerBuilder withTestAdMode(boolean enabled) {
            this.testMode = enabled;
            return this;
        }

        public ManagerBuilder withConsentFlow(ConsentFlow flow) {
            this.consentFlow = flow;
            return this;
        }

        public ManagerBuilder withMediationExtras(String key, String value) {
            extras.put(key, value);
            return this;
        }

        public ManagerBuilder withCompletionListener(InitializationListener listener) {
            this.listener = listener;
            return this;
        }

        /** Builds the manager and reports success on the main thread: no consent form is needed here. */
        public Manager build(Context context) {
            Manager built = new Manager(casId, testMode, new HashMap<>(extras));
            manager = built;
            InitializationListener l = listener;
            if (l != null) {
                new Handler(Looper.getMainLooper()).post(() ->
                        l.onCASInitialized(new InitialConfiguration(null, "US", false, 4)));
            }
            return built;
        }
    }
}
