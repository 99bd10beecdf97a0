// Stand-in for the Maticoo ad SDK's NativeAd: a placeholder native ad (its title, text and
// button) with the campaign it was served (read by the app's MaticooCampaign); the app's view
// registered for it reports display and clicks.
package com.zmaticoo.sdk.ads.nativead;

import android.content.Context;
import android.view.View;

import com.zmaticoo.sdk.ads.AdListener;
import com.zmaticoo.sdk.ads.AdLoad;
import com.zmaticoo.sdk.base.network.AdResponse;

import java.util.Map;

public class NativeAd {
    private final AdLoad load;
    private AdResponse adResponse;

    public NativeAd(Context context, String placementId) {
        load = new AdLoad(placementId);
    }

    public void setLocalExtra(Map<String, Object> extra) { load.localExtra = extra; }

    public void setAdListener(AdListener listener) { load.listener = listener; }

    public void loadAd(String bidResponse) { load.load(bidResponse, () -> adResponse = load.adResponse); }

    public boolean isReady() { return load.isReady(); }

    public String getTitle() { return "Sponsored"; }

    public String getDescription() { return "A placeholder ad"; }

    public String getCallToAction() { return "Open"; }

    /** Tracks [view]: it counts as displayed now, and a tap on [clickView] is a click. */
    public void registerView(View view, View clickView) {
        AdListener listener = load.listener;
        if (clickView != null) clickView.setOnClickListener(v -> { AdListener l = load.listener; if (l != null) l.onAdClicked(); });
        if (listener != null) listener.onAdDisplayed();
    }

    public void destroy() {
        load.destroyed = true;
        load.listener = null;
    }
}
