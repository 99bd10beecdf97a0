// Stand-in for the CAS ads SDK's banner AdViewListener.
package com.cleversolutions.ads;

import com.cleversolutions.ads.android.CASBannerView;

public interface AdViewListener {
    default void onAdViewLoaded(CASBannerView view) {}

    default void onAdViewFailed(CASBannerView view, AdError error) {}

    default void onAdViewPresented(CASBannerView view, AdStatusHandler info) {}

    default void onAdViewClicked(CASBannerView view) {}
}
