// Stand-in for the BlueSea (blueseasx) ad SDK's InterstitialAd (also its rewarded video): a
// placeholder ad that shows in the SDK's AdActivity, reports display, click, reward (rewarded
// only) and close, and expires an hour after load.
package com.blueseasx.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.blueseasx.sdk.ad.BaseAdRequest;

public class InterstitialAd implements Ad {
    public interface Listener {
        void onAdDisplayed();

        void onAdClicked();

        void onUserRewarded();

        void onAdClosed();

        void onAdDisplayFailed(AdError error);
    }

    static final long TTL_MS = 60L * 60L * 1000L;
    /** The ad that AdActivity shows now. */
    static volatile InterstitialAd showing;

    private final BaseAdRequest request;
    private final boolean rewarded;
    private final long loadedAt = SystemClock.elapsedRealtime();
    private boolean shown;
    private boolean destroyed;
    Listener listener;

    InterstitialAd(BaseAdRequest request, boolean rewarded) {
        this.request = request;
        this.rewarded = rewarded;
    }

    public boolean isRewarded() { return rewarded; }

    public String getPlacementId() { return request.getPlacementId(); }

    @Override public double getPrice() { return request.getBidPrice(); }

    @Override
    public boolean isExpired() {
        return shown || destroyed || SystemClock.elapsedRealtime() - loadedAt > TTL_MS;
    }

    @Override public void notifyAdWin(String network, double price) {}

    @Override public void notifyAdLoss(String network, double price, int reason) {}

    @Override
    public void destroy() {
        destroyed = true;
        listener = null;
    }

    /** Opens the ad in AdActivity; an ad shown, destroyed or expired reports a display failure. */
    public void show(Listener listener) {
        Context context = BlueseasxSDK.getContext();
        if (isExpired() || context == null) {
            listener.onAdDisplayFailed(new AdError(AdError.AD_NOT_READY, "Ad is not ready"));
            return;
        }
        shown = true;
        this.listener = listener;
        showing = this;
        context.startActivity(new Intent(context, AdActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
