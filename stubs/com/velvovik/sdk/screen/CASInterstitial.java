// Stand-in for the CAS mediation SDK's CASInterstitial: a placeholder fullscreen ad.
package com.velvovik.sdk.screen;

import android.app.Activity;
import android.content.Context;

import com.velvovik.sdk.AdFormat;

public class CASInterstitial extends PlaceholderScreenAd {
    public CASInterstitial(Context context, String casId) {
        super(context, casId, AdFormat.INTERSTITIAL);
    }

    public void show(Activity activity) {
        showPlaceholder(activity);
    }
}
