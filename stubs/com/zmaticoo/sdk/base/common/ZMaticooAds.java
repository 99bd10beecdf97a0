// Stand-in for the Maticoo ad SDK's core state: the configuration of its start, the privacy
// values that go with each request, and the bidding token. No ad server is asked.
package com.zmaticoo.sdk.base.common;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.maticoo.sdk.InitConfiguration;
import com.maticoo.sdk.core.InitCallback;
import com.zmaticoo.sdk.flow.model.ComponentError;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ZMaticooAds {
    /** Privacy values set by the app (gdpr_consent, do_not_sell, coppa). */
    public static final Map<String, Integer> privacy = new ConcurrentHashMap<>();

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static volatile InitConfiguration configuration;

    private ZMaticooAds() {}

    public static String getSDKVersion() { return "2.0.7"; }

    public static boolean isSdkInitialized() { return configuration != null; }

    public static InitConfiguration getConfiguration() { return configuration; }

    /** Starts the SDK: a blank app key fails the start. */
    public static void init(InitConfiguration config, InitCallback callback) {
        String key = config.getAppKey();
        if (key == null || key.trim().isEmpty()) {
            main.post(() -> callback.onError(new ComponentError(ComponentError.INVALID_APP_KEY, "Invalid app key")));
            return;
        }
        configuration = config;
        main.post(callback::onSuccess);
    }

    /** A token that names this app, [placementId] and the request time to the bidding server. */
    public static String getBiddingToken(String placementId, long timestamp) {
        InitConfiguration config = configuration;
        if (config == null) return null;
        String raw = config.getAppKey() + ":" + placementId + ":" + timestamp;
        return Base64.encodeToString(raw.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
