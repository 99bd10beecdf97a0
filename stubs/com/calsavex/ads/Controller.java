// Stand-in for the Display.io SDK's Controller (the display.io ad service is not rebuilt): init
// succeeds for an app id and gives a bidding token; the app's placements are configured on the
// display.io server, which is not here, so no placement id is known and each lookup is refused.
package com.calsavex.ads;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.calsavex.ads.ads.AdUnitType;
import com.calsavex.ads.exceptions.DIOError;
import com.calsavex.ads.exceptions.DioSdkException;
import com.calsavex.ads.listeners.SdkInitListener;
import com.calsavex.ads.placements.Placement;
import com.calsavex.ads.tools.Utils;

import java.nio.charset.StandardCharsets;

public final class Controller {
    private static final Controller INSTANCE = new Controller();

    private Context context;
    private boolean initialized;
    private String appId;
    private String userId;

    private Controller() {
    }

    public static Controller getInstance() {
        return INSTANCE;
    }

    public String getVer() {
        return "5.8.1";
    }

    public boolean isInitialized() {
        return initialized;
    }

    public Context getContext() {
        return context;
    }

    public void init(Context context, String appId, String userId, SdkInitListener listener) {
        if (appId == null || appId.isEmpty()) {
            Utils.runOnMainThread(() -> listener.onInitError(new DIOError(DIOError.ErrorType.NOT_INITIALIZED, "No app id")));
            return;
        }
        this.context = context.getApplicationContext();
        this.appId = appId;
        this.userId = userId;
        initialized = true;
        Utils.runOnMainThread(listener::onInit);
    }

    /** The token a bid request carries: the app, the user and the SDK version; null before init. */
    public String getToken() {
        if (!initialized) {
            return null;
        }
        String token = appId + ":" + (userId != null ? userId : "") + ":" + getVer();
        return Base64.encodeToString(token.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public Placement getPlacement(String placementId) throws DioSdkException {
        if (!initialized) {
            throw new DioSdkException("SDK is not initialized");
        }
        throw new DioSdkException("Unknown placement " + placementId);
    }

    public Placement getInlineSubPlacement(String placementId, AdUnitType adUnitType) throws DioSdkException {
        return getPlacement(placementId);
    }

    public void logMessage(String message, int priority, String tag) {
        Log.println(priority, tag, message);
    }
}
