// Stand-in for the BlueSea (blueseasx) ad SDK's entry point: start, privacy consent, the bidding
// token and the fullscreen ad loads. No ad server is asked: a load after start gives a placeholder
// ad (see InterstitialAd), answered on the main thread.
package com.blueseasx.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.blueseasx.sdk.ad.BaseAdRequest;
import com.blueseasx.sdk.ad.interstitial.InterstitialAdRequest;
import com.blueseasx.sdk.ad.reward.RewardVideoAdRequest;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

public final class BlueseasxSDK {
    public interface OnInitListener {
        void onInitialized();

        void onInitFailed(int code, String message);
    }

    /** A bidding token, or the error that kept the SDK from making one. */
    public static final class BidToken {
        private final String token;
        private final AdError error;

        BidToken(String token, AdError error) {
            this.token = token;
            this.error = error;
        }

        public String getToken() { return token; }

        public AdError getError() { return error; }
    }

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final Map<Consent, Boolean> consents = new EnumMap<>(Consent.class);
    private static volatile Context appContext;
    private static volatile String appId;

    private BlueseasxSDK() {}

    public static String getVersionName() { return "1.9.0"; }

    public static boolean isInitialized() { return appId != null; }

    static Context getContext() { return appContext; }

    /** Starts the SDK for [id]; a blank id fails the start. */
    public static void init(Context context, String id, OnInitListener listener) {
        if (id == null || id.trim().isEmpty()) {
            main.post(() -> listener.onInitFailed(10000, "Invalid app id"));
            return;
        }
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        appId = id;
        main.post(listener::onInitialized);
    }

    public static void setUserConsent(Context context, Consent law, boolean granted) {
        synchronized (consents) {
            consents.put(law, granted);
        }
    }

    /** The user's consent under [law], or null when the app has not set it. */
    public static Boolean getUserConsent(Consent law) {
        synchronized (consents) {
            return consents.get(law);
        }
    }

    /** A one-time token that names this app to the bidding server. */
    public static BidToken getToken() {
        String id = appId;
        if (id == null) return new BidToken(null, new AdError(AdError.NOT_INITIALIZED, "SDK not initialized"));
        String raw = id + ":" + UUID.randomUUID();
        return new BidToken(Base64.encodeToString(raw.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), null);
    }

    public static void loadInterstitialAd(InterstitialAdRequest request, AdLoadCallback callback) {
        load(request, false, callback);
    }

    public static void loadRewardVideoAd(RewardVideoAdRequest request, AdLoadCallback callback) {
        load(request, true, callback);
    }

    private static void load(BaseAdRequest request, boolean rewarded, AdLoadCallback callback) {
        main.post(() -> {
            if (!isInitialized()) {
                callback.onAdLoadError(new AdError(AdError.NOT_INITIALIZED, "SDK not initialized"));
            } else {
                callback.onAdLoaded(new InterstitialAd(request, rewarded));
            }
        });
    }
}
