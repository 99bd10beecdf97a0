package com.velvovik.sdk.screen

import android.app.Activity
import android.content.Context
import android.util.Log
import com.velvovik.internal.content.screen.AbstractScreenAd
import com.velvovik.internal.content.screen.RewardedAdUnit
import com.velvovik.internal.content.screen.ScreenAdRequest
import com.velvovik.mediation.debug
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.OnAdImpressionListener

/**
 * A Rewarded content is an ad component to grant a reward item to a user
 * after that user participates in an activity in your app,
 * such as watching a video.
 *
 * Create instance:
 * ```
 * CASRewarded fullScreenContent = new CASRewarded(context, casId);
 * ```
 *
 * Show ad call:
 * ```
 * if(fullScreenContent.isLoaded()){
 *     fullScreenContent.show(activity, rewardListener);
 * }
 * ```
 *
 * */
class CASRewarded(
    context: Context?,
    casId: String
) : ScreenAdContent {

    private val rewardedAd = RewardedAdUnit(context, casId)

    override fun setPlacement(name: String?) {
        rewardedAd.setPlacement(name)
    }

    /**
     * Sets the [OnAdImpressionListener].
     * Called when an ad is impression.
     * */
    override fun setOnImpressionListener(listener: OnAdImpressionListener?) {
        rewardedAd.impressionListener = listener
    }

    /**
     * Sets the [ScreenAdContentCallback].
     * Called when an [CASRewarded] events is happen.
     * */
    override fun setContentCallback(contentCallback: ScreenAdContentCallback?) {
        (rewardedAd.request as ScreenAdRequest).contentCallback = contentCallback
    }

    fun setExtraFillInterstitialAdEnabled(value: Boolean) {
        // Stores the flag on the ad unit.
        rewardedAd.extraFillEnabled = value
    }

    fun setServerSideVerificationData(customData: String?) {
        rewardedAd.serverSideVerificationData = customData
        // The value is stored even when it is too long; only an error is logged, at 8192
        // characters or more.
        if (customData != null && customData.length >= 8192) {
            rewardedAd.debug(
                "Custom data exceeds the maximum allowed length of 8192 characters: ${customData.length}",
                Log.ERROR
            )
        }
    }

    /**
     * Call this method to trigger the appearance of a full-screen ad.
     * Resets the earned reward state before showing.
     *
     * @param activity Activity context to display a Fullscreen ad.
     * @param listener A callback object to notify the user when earned the reward.
     * */
    fun show(activity: Activity?, listener: OnRewardEarnedListener) {
        rewardedAd.apply {
            // The listener is set and the earned flag is reset before the show call, so a reward
            // from an earlier show does not carry over.
            rewardListener = listener
            rewardEarned.set(false)
            setActivityAndLoad(activity, false)
        }
    }

    /**
     * Returns `true` if the ad has been loaded and ready to display,
     * `false` otherwise.
     * */
    override fun isLoaded(): Boolean {
        return rewardedAd.canShow()
    }

    /**
     * Load an ad.
     * */
    override fun load(context: Context?) {
        rewardedAd.load(context, 0)
    }

    override fun destroy() {
        rewardedAd.destroy()
    }

    /**
     * Returns [AdContentInfo] containing information about the current ad delivered by CAS.
     * */
    override fun getContentInfo(): AdContentInfo {
        return rewardedAd.contentInfo
    }

    /**
     * Returns `true` if the rewarded ad has a full-screen fallback ad and it's loaded.
     * */
    fun isInterstitialAdFallbackLoaded(): Boolean {
        return rewardedAd.run {
            // True only in showMode 1, and only while this ad is the one currently shown or its
            // loaded ad has not expired. A null loadedAd gives false, because null == false is
            // false.
            showMode == 1 && (
                    AbstractScreenAd.currentShownAd === rewardedAd
                            ||
                            loadedAd?.isExpired == false
                    )
        }
    }
}
