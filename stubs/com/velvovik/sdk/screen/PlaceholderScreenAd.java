// Stand-in helper for the CAS mediation SDK: a fullscreen ad shown as a plain placeholder dialog.
package com.velvovik.sdk.screen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cleversolutions.ads.AdError;
import com.cleversolutions.ads.android.CAS;
import com.velvovik.sdk.AdContentInfo;
import com.velvovik.sdk.AdFormat;
import com.velvovik.sdk.OnAdImpressionListener;
import com.velvovik.sdk.PlaceholderContentInfo;

/**
 * Loads once the CAS manager is built; shows a dialog with the word "Ad" and a close button.
 * Showing reports onAdShowed and the impression; closing reports the reward (rewarded format)
 * and then onAdDismissed.
 */
public abstract class PlaceholderScreenAd implements ScreenAdContent {
    /** The placeholder being shown now, so that a test can close it. */
    public static volatile PlaceholderScreenAd currentShown;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final AdFormat format;
    protected final String casId;
    private String placement = "";
    private OnAdImpressionListener impressionListener;
    private ScreenAdContentCallback callback;
    private PlaceholderContentInfo loaded;
    private PlaceholderContentInfo shown;
    private Dialog dialog;

    protected PlaceholderScreenAd(Context context, String casId, AdFormat format) {
        this.casId = casId;
        this.format = format;
    }

    @Override public void setPlacement(String name) { placement = name != null ? name : ""; }

    @Override public void setOnImpressionListener(OnAdImpressionListener listener) { impressionListener = listener; }

    @Override public void setContentCallback(ScreenAdContentCallback callback) { this.callback = callback; }

    @Override public boolean isLoaded() { return loaded != null; }

    @Override public AdContentInfo getContentInfo() { return shown != null ? shown : loaded; }

    @Override
    public void load(Context context) {
        // No ad network is asked: a load succeeds whenever CAS.manager is set and answers on the
        // next main-loop turn, whereas the CAS SDK fetches ads through its mediation networks and
        // can report no fill.
        main.post(() -> {
            if (CAS.manager == null) {
                if (callback != null) callback.onAdFailedToLoad(format, AdError.NOT_INITIALIZED);
                return;
            }
            loaded = new PlaceholderContentInfo(format, placement);
            if (callback != null) callback.onAdLoaded(loaded);
        });
    }

    @Override
    public void destroy() {
        if (dialog != null) dialog.dismiss();
        loaded = null;
        callback = null;
    }

    /** Called once the placeholder is closed, before onAdDismissed. */
    protected void onClosed(AdContentInfo info) {}

    protected void showPlaceholder(Activity activity) {
        final PlaceholderContentInfo info = loaded;
        if (info == null || activity == null || activity.isFinishing()) {
            AdError error = info == null ? AdError.NOT_READY : AdError.APP_NOT_FOREGROUND;
            main.post(() -> { if (callback != null) callback.onAdFailedToShow(format, error); });
            return;
        }
        loaded = null;
        shown = info;
        Dialog d = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.rgb(38, 50, 56));
        TextView label = new TextView(activity);
        label.setText("Ad");
        label.setTextColor(Color.WHITE);
        label.setTextSize(32);
        root.addView(label);
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(v -> d.dismiss());
        root.addView(close);
        d.setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        d.setOnDismissListener(x -> {
            if (currentShown == this) currentShown = null;
            dialog = null;
            onClosed(info);
            if (callback != null) callback.onAdDismissed(info);
        });
        dialog = d;
        currentShown = this;
        d.show();
        info.onImpression();
        if (callback != null) callback.onAdShowed(info);
        if (impressionListener != null) impressionListener.onAdImpression(info);
    }

    /** Closes the placeholder on screen, as the user's tap on its close button does. */
    public void close() {
        if (dialog != null) dialog.dismiss();
    }
}
