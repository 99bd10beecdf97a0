// Stand-in for the CAS mediation SDK's OnRewardEarnedListener.
package com.velvovik.sdk.screen;

import com.velvovik.sdk.AdContentInfo;

public interface OnRewardEarnedListener {
    void onUserEarnedReward(AdContentInfo ad);
}
