// Stand-in for the Maticoo ad SDK's RewardedVideoAd: an interstitial placeholder whose close
// after display reports the reward.
package com.zmaticoo.sdk.ads.reward;

import android.content.Context;

import com.zmaticoo.sdk.ads.interstitial.InterstitialAd;

public class RewardedVideoAd extends InterstitialAd {
    public RewardedVideoAd(Context context, String placementId) {
        super(context, placementId);
    }

    @Override
    public boolean isRewarded() { return true; }
}
