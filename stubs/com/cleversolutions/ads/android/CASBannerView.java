// Stand-in for the CAS ads SDK's banner view: loads a plain placeholder banner and reports it.
package com.cleversolutions.ads.android;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cleversolutions.ads.AdError;
import com.cleversolutions.ads.AdSize;
import com.cleversolutions.ads.AdStatusHandler;
import com.cleversolutions.ads.AdViewListener;
import com.velvovik.sdk.AdContentInfo;
import com.velvovik.sdk.AdFormat;
import com.velvovik.sdk.OnAdImpressionListener;
import com.velvovik.sdk.PlaceholderContentInfo;

public class CASBannerView extends FrameLayout {
    private AdSize size = new AdSize(320, 50);
    private AdViewListener adListener;
    private OnAdImpressionListener impressionListener;
    private boolean autoloadEnabled = true;
    private String casId = "";
    private String placement = "";
    private PlaceholderContentInfo contentInfo;

    public CASBannerView(Context context) {
        super(context);
    }

    public void setSize(AdSize size) { this.size = size; }

    public AdSize getSize() { return size; }

    public void setAdListener(AdViewListener listener) { this.adListener = listener; }

    public void setAutoloadEnabled(boolean enabled) { this.autoloadEnabled = enabled; }

    public boolean isAutoloadEnabled() { return autoloadEnabled; }

    /** Stops the banner from reloading by itself. */
    public void disableAdRefresh() { autoloadEnabled = false; }

    public void setCasId(String casId) { this.casId = casId; }

    public void setPlacement(String placement) { this.placement = placement; }

    public void setOnImpressionListener(OnAdImpressionListener listener) { this.impressionListener = listener; }

    public AdContentInfo getContentInfo() { return contentInfo; }

    public boolean isLoaded() { return contentInfo != null; }

    /**
     * The real SDK's banner requests an ad from its mediation networks and, with autoload on,
     * loads by itself; this stub never reads autoloadEnabled or casId. It shows a local
     * placeholder only when load() is called, and only if CAS.manager is set.
     */
    public void load() {
        new Handler(Looper.getMainLooper()).post(this::deliver);
    }

    public void destroy() {
        removeAllViews();
        contentInfo = null;
    }

    private void deliver() {
        if (CAS.manager == null) {
            if (adListener != null) adListener.onAdViewFailed(this, AdError.NOT_INITIALIZED);
            return;
        }
        contentInfo = new PlaceholderContentInfo(AdFormat.BANNER, placement);
        removeAllViews();
        TextView label = new TextView(getContext());
        label.setText("Ad");
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.BLACK);
        label.setBackgroundColor(Color.rgb(255, 224, 130));
        label.setOnClickListener(v -> {
            if (adListener != null) adListener.onAdViewClicked(this);
        });
        float density = getResources().getDisplayMetrics().density;
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (size.getHeight() * density)));
        if (adListener != null) adListener.onAdViewLoaded(this);
        final PlaceholderContentInfo info = contentInfo;
        if (adListener != null) adListener.onAdViewPresented(this, new AdStatusHandler() {
            @Override public String getNetwork() { return info.getSourceName(); }
            @Override public double getCpm() { return info.getRevenue() * 1000.0; }
            @Override public int getPriceAccuracy() { return info.getRevenuePrecision(); }
        });
        if (impressionListener != null) impressionListener.onAdImpression(info);
    }
}
