// Stand-in for the CAS mediation SDK's CASAppOpen: a placeholder app-open ad.
package com.velvovik.sdk.screen;

import android.app.Activity;
import android.content.Context;

import com.velvovik.sdk.AdFormat;

public class CASAppOpen extends PlaceholderScreenAd {
    public CASAppOpen(Context context, String casId) {
        super(context, casId, AdFormat.APP_OPEN);
    }

    public void show(Activity activity) {
        showPlaceholder(activity);
    }
}
