// Stand-in for the BlueSea (blueseasx) ad SDK's AdLoadCallback: the result of a fullscreen ad load.
package com.blueseasx.sdk;

public interface AdLoadCallback {
    void onAdLoaded(Ad ad);

    void onAdLoadError(AdError error);
}
