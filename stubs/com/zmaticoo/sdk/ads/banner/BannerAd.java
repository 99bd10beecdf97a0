// Stand-in for the Maticoo ad SDK's banner view: a load after the SDK's start shows a plain
// placeholder (the word "Ad" on a coloured strip, a tap is a click) and reports load, display
// (once on screen) and clicks.
package com.zmaticoo.sdk.ads.banner;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zmaticoo.sdk.ads.AdListener;
import com.zmaticoo.sdk.ads.AdLoad;

import java.util.Map;

public class BannerAd extends FrameLayout {
    private final AdLoad load;
    private boolean displayed;

    public BannerAd(Context context, String placementId) {
        super(context);
        load = new AdLoad(placementId);
    }

    public void setLocalExtra(Map<String, Object> extra) { load.localExtra = extra; }

    public void setAdListener(AdListener listener) { load.listener = listener; }

    public void loadAd(String bidResponse) {
        load.load(bidResponse, () -> {
            removeAllViews();
            TextView label = new TextView(getContext());
            label.setText("Ad");
            label.setTextColor(Color.WHITE);
            label.setGravity(Gravity.CENTER);
            label.setBackgroundColor(Color.rgb(74, 20, 140));
            label.setOnClickListener(v -> { AdListener l = load.listener; if (l != null) l.onAdClicked(); });
            addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        });
    }

    public boolean isReady() { return load.isReady(); }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        AdListener listener = load.listener;
        if (load.adResponse != null && !displayed && listener != null) {
            displayed = true;
            listener.onAdDisplayed();
        }
    }

    public void destroy() {
        load.destroyed = true;
        load.listener = null;
        removeAllViews();
    }
}
