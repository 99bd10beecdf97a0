// Stand-in for the Maticoo ad SDK's ad load: after the SDK's start a load is served a placeholder
// campaign (an AdResponse that lives an hour), answered on the main thread; before it, or for an
// empty placement, the load fails.
package com.zmaticoo.sdk.ads;

import android.os.Handler;
import android.os.Looper;

import com.zmaticoo.sdk.base.common.ZMaticooAds;
import com.zmaticoo.sdk.base.network.AdResponse;
import com.zmaticoo.sdk.flow.model.ComponentError;

import java.util.Map;

public class AdLoad {
    static final int LIFETIME_SECONDS = 60 * 60;
    private static final Handler main = new Handler(Looper.getMainLooper());

    public final String placementId;
    public Map<String, Object> localExtra;
    public AdListener listener;
    /** The campaign served to the last load, or null before it. */
    public AdResponse adResponse;
    /** The bid response the last load rendered, or null for a plain load. */
    public String adm;
    public boolean destroyed;

    public AdLoad(String placementId) {
        this.placementId = placementId;
    }

    public void load(String bidResponse, Runnable onServed) {
        main.post(() -> {
            AdListener l = listener;
            if (destroyed || l == null) return;
            if (!ZMaticooAds.isSdkInitialized()) {
                l.onAdLoadFailed(new ComponentError(ComponentError.NOT_INITIALIZED, "SDK not initialized"));
            } else if (placementId == null || placementId.isEmpty()) {
                l.onAdLoadFailed(new ComponentError(ComponentError.INVALID_PLACEMENT, "Invalid placement id"));
            } else {
                adm = bidResponse;
                adResponse = new AdResponse(System.currentTimeMillis(), LIFETIME_SECONDS);
                if (onServed != null) onServed.run();
                l.onAdLoaded();
            }
        });
    }

    public boolean isReady() {
        return !destroyed && adResponse != null && adResponse.isAlive(System.currentTimeMillis());
    }
}
