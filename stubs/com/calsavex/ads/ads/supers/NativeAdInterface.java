// Stand-in for the Display.io SDK's NativeAdInterface: a native ad's assets, and the views the
// app draws them in.
package com.calsavex.ads.ads.supers;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

import com.calsavex.ads.components.NativeMediaView;

public interface NativeAdInterface {
    String getHeadline();

    String getBody();

    String getCallToAction();

    String getAdvertiser();

    String getPrice();

    Drawable getIconDrawable();

    Uri getIconUri();

    String getPrivacy();

    boolean hasVideoContent();

    void registerViewForInteraction(View adView, NativeMediaView mediaView, View iconView, View headlineView, View callToActionView);

    void unregisterView();
}
