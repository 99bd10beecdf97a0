// Stand-in for the CAS mediation SDK's CASRewarded: a placeholder that grants the reward on close.
package com.velvovik.sdk.screen;

import android.app.Activity;
import android.content.Context;

import com.velvovik.sdk.AdContentInfo;
import com.velvovik.sdk.AdFormat;

public class CASRewarded extends PlaceholderScreenAd {
    private OnRewardEarnedListener rewardListener;
    private boolean extraFillInterstitialAdEnabled;
    private String serverSideVerificationData;

    public CASRewarded(Context context, String casId) {
        super(context, casId, AdFormat.REWARDED);
    }

    public void setExtraFillInterstitialAdEnabled(boolean value) { extraFillInterstitialAdEnabled = value; }

    public void setServerSideVerificationData(String customData) { serverSideVerificationData = customData; }

    public String getServerSideVerificationData() { return serverSideVerificationData; }

    public boolean isInterstitialAdFallbackLoaded() { return false; }

    public void show(Activity activity, OnRewardEarnedListener listener) {
        rewardListener = listener;
        showPlaceholder(activity);
    }

    @Override
    protected void onClosed(AdContentInfo info) {
        OnRewardEarnedListener l = rewardListener;
        rewardListener = null;
        if (l != null) l.onUserEarnedReward(info);
    }
}
