// Stand-in for the Maticoo ad SDK's ad listener: the load result and the events of a shown ad.
package com.zmaticoo.sdk.ads;

import com.zmaticoo.sdk.flow.model.ComponentError;

public interface AdListener {
    void onAdLoaded();

    void onAdLoadFailed(ComponentError error);

    default void onAdDisplayed() {}

    default void onAdDisplayFailed(ComponentError error) {}

    default void onAdClicked() {}

    default void onRewarded() {}

    default void onAdClosed() {}
}
