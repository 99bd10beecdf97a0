// Stand-in for the BlueSea (blueseasx) ad SDK's BSXAdViewListener: the events of a banner view.
package com.blueseasx.sdk;

public interface BSXAdViewListener {
    void onAdLoaded();

    void onAdDisplayed();

    void onAdClicked();

    void onAdDisplayFailed(AdError error);
}
