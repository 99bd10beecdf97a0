// Stand-in for the Maticoo ad SDK's InterstitialAd: a placeholder fullscreen ad that shows in the
// SDK's AdActivity and reports display, click and close (and the reward, for a rewarded video).
package com.zmaticoo.sdk.ads.interstitial;

import android.content.Context;
import android.content.Intent;

import com.zmaticoo.sdk.ads.AdListener;
import com.zmaticoo.sdk.ads.AdLoad;
import com.zmaticoo.sdk.base.network.AdResponse;
import com.zmaticoo.sdk.flow.components.AdActivity;
import com.zmaticoo.sdk.flow.model.ComponentError;

import java.util.Map;

public class InterstitialAd {
    private final Context context;
    private final AdLoad load;

    public InterstitialAd(Context context, String placementId) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        load = new AdLoad(placementId);
    }

    public void setLocalExtra(Map<String, Object> extra) { load.localExtra = extra; }

    public void setAdListener(AdListener listener) { load.listener = listener; }

    public AdListener getAdListener() { return load.listener; }

    public AdResponse getAdResponse() { return load.adResponse; }

    public void loadAd(String bidResponse) { load.load(bidResponse, null); }

    public boolean isReady() { return load.isReady(); }

    public boolean isRewarded() { return false; }

    /** Opens the ad in AdActivity; an ad not ready reports a display failure. */
    public void show() {
        AdListener listener = load.listener;
        if (!isReady()) {
            if (listener != null) listener.onAdDisplayFailed(new ComponentError(ComponentError.NOT_READY, "Ad is not ready"));
            return;
        }
        load.adResponse.setStatus(2);
        AdActivity.showing = this;
        context.startActivity(new Intent(context, AdActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void destroy() {
        load.destroyed = true;
        load.listener = null;
    }
}
