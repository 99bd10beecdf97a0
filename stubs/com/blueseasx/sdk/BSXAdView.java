// Stand-in for the BlueSea (blueseasx) ad SDK's banner view: a load after the SDK's start shows a
// plain placeholder (the word "Ad" on a coloured strip, a tap is a click) of the standard 320x50
// size; it reports load, display (once on screen) and clicks to its listener.
package com.blueseasx.sdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.blueseasx.sdk.ad.banner.BannerAdRequest;

public class BSXAdView extends FrameLayout implements Ad {
    private static final AdSize STANDARD = new AdSize(320, 50);

    private final Handler main = new Handler(Looper.getMainLooper());
    private BSXAdViewListener listener;
    private BannerAdRequest request;
    private boolean displayed;
    private boolean destroyed;

    public BSXAdView(Context context) {
        super(context);
    }

    public void setAdViewListener(BSXAdViewListener listener) {
        this.listener = listener;
    }

    public AdSize getAdSize() { return STANDARD; }

    public void loadAd(BannerAdRequest request) {
        main.post(() -> {
            if (destroyed || listener == null) return;
            if (!BlueseasxSDK.isInitialized()) {
                listener.onAdDisplayFailed(new AdError(AdError.NOT_INITIALIZED, "SDK not initialized"));
                return;
            }
            this.request = request;
            removeAllViews();
            TextView label = new TextView(getContext());
            label.setText("Ad");
            label.setTextColor(Color.WHITE);
            label.setGravity(Gravity.CENTER);
            label.setBackgroundColor(Color.rgb(21, 62, 117));
            label.setOnClickListener(v -> { if (listener != null) listener.onAdClicked(); });
            addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            listener.onAdLoaded();
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (request != null && !displayed && !destroyed && listener != null) {
            displayed = true;
            listener.onAdDisplayed();
        }
    }

    @Override public double getPrice() { return request != null ? request.getBidPrice() : 0.0; }

    @Override public boolean isExpired() { return destroyed; }

    @Override public void notifyAdWin(String network, double price) {}

    @Override public void notifyAdLoss(String network, double price, int reason) {}

    @Override
    public void destroy() {
        destroyed = true;
        listener = null;
        removeAllViews();
    }
}
