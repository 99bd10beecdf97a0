// Stand-in for the CAS ads SDK's entry point: settings, targeting and the manager builder.
package com.cleversolutions.ads.android;

import android.content.Context;

import com.cleversolutions.ads.ConsentFlow;
import com.cleversolutions.ads.InitializationListener;
import com.cleversolutions.ads.MediationManager;
import com.velvovik.internal.mediation.CASManagerBuilder;

public final class CAS {
    public static final AdsSettings settings = new AdsSettings();
    public static final TargetingOptions targetingOptions = new TargetingOptions();
    /** The last manager built, or null before the first build. */
    public static volatile MediationManager manager;

    private CAS() {}

    /** The version of this stand-in SDK, which the network adapters report to their networks. */
    public static String getSDKVersion() {
        return "4.0.0";
    }

    public static ManagerBuilder buildManager() {
        return new CASManagerBuilder();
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

        public String getUserId() {
            return userID;
        }
    }

    /** Collects the manager's settings; the first commit's CASManagerBuilder is the one implementation. */
    public interface ManagerBuilder {
        ManagerBuilder withCasId(String casId);

        ManagerBuilder withTestAdMode(boolean enabled);

        ManagerBuilder withConsentFlow(ConsentFlow flow);

        ManagerBuilder withMediationExtras(String key, String value);

        ManagerBuilder withCompletionListener(InitializationListener listener);

        MediationManager build(Context context);
    }
}
