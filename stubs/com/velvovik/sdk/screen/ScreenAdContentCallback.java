// Stand-in for the CAS mediation SDK's ScreenAdContentCallback: fullscreen ad events.
package com.velvovik.sdk.screen;

import com.cleversolutions.ads.AdError;
import com.velvovik.sdk.AdContentInfo;
import com.velvovik.sdk.AdFormat;

public interface ScreenAdContentCallback {
    default void onAdLoaded(AdContentInfo ad) {}

    default void onAdFailedToLoad(AdFormat format, AdError error) {}

    default void onAdShowed(AdContentInfo ad) {}

    default void onAdFailedToShow(AdFormat format, AdError error) {}

    default void onAdClicked(AdContentInfo ad) {}

    default void onAdDismissed(AdContentInfo ad) {}
}
