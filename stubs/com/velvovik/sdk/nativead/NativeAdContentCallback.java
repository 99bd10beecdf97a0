// Stand-in for the CAS mediation SDK's NativeAdContentCallback.
package com.velvovik.sdk.nativead;

import com.cleversolutions.ads.AdError;
import com.velvovik.sdk.AdContentInfo;

public abstract class NativeAdContentCallback {
    public abstract void onNativeAdLoaded(NativeAdContent content, AdContentInfo contentInfo);

    public abstract void onNativeAdFailedToLoad(AdError error);

    public void onNativeAdFailedToShow(NativeAdContent content, AdError error) {}

    public void onNativeAdClicked(NativeAdContent content, AdContentInfo contentInfo) {}
}
