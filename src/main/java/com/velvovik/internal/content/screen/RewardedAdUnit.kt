/*
 * Runs a rewarded slot that can fall back to loading an interstitial when a rewarded load fails.
 * It decides at close whether the reward is granted. onUserEarnedReward only sets rewardEarned,
 * and onAdClosed combines that with showMode and remote parameters before calling grantReward.
 */
package com.velvovik.internal.content.screen

import android.content.Context
import android.util.Log
import com.velvovik.internal.content.CasContentAd
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.screen.OnRewardEarnedListener
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import java.util.concurrent.atomic.AtomicBoolean

internal class RewardedAdUnit(context: Context?, casId: String) :
    AbstractScreenAd(context, casId, AdFormat.REWARDED) {

    var showMode = 2
    var extraFillEnabled: Boolean? = null

    @JvmField
    var serverSideVerificationData: String? = null

    var rewardListener: OnRewardEarnedListener? = null

    val rewardEarned = AtomicBoolean(false)

    override fun getServerSideVerificationData(): String? {
        return serverSideVerificationData
    }

    override fun onUserEarnedReward(ad: MediationAd) {
        rewardEarned.set(true)
    }

    override fun handleLoadError(error: AdError) {
        // On a load failure with showMode 2 and any error code except 9, the unit may switch to
        // showMode 7 and reload instead of reporting the error. It does so if extra fill is
        // allowed by the remote value, or by the CAS setting when that value is null. While
        // showMode holds 7, this branch is skipped.
        if (showMode == 2 && error.code != 9) {
            if (extraFillEnabled ?: CAS.settings.allowInterstitialAdsWhenVideoCostAreLower) {
                debug("Try load Interstitial Ad for Rewarded", 4)
                showMode = 7
                loadState = 3
                load(null, 3)
                return
            }
        }
        super.handleLoadError(error)
    }

    override fun onAdClosed(ad: MediationAd) {
        contentAd?.let { content ->
            if (rewardEarned.get() || showMode == 1) {
                grantReward(content, ad)
            } else if (content.adapter.ensureParameters().getIntParameter("always_reward_user", 0) == 1) {
                if (isDebugLogEnabled(3)) debug("${ad.sourceName}: Remote config allows rewarding the user", 3)
                grantReward(content, ad)
            }
        }
        super.onAdClosed(ad)
    }

    override fun applyRemoteConfig(mainAdapter: MainAdAdapter) {
        val extraValue = mainAdapter.manager.remoteConfig.getIntParameter("rewarded_extra_fill", -1)
        // A negative value such as the default -1 keeps the prior setting, 0 disables, and any
        // other value (for example 5) enables.
        val enabled = if (extraValue < 0) null else extraValue != 0
        if (enabled != null) {
            extraFillEnabled = enabled
            debug("Extra fill interstitial ad enabled = $enabled by remote configuration", 3)
        }
    }

    override fun setAdFormat(format: AdFormat) {
        var newFormat = format
        // Modes 1 and 7 force the format whatever the argument is, and showMode then takes that
        // format's value.
        when (showMode) {
            1 -> newFormat = AdFormat.REWARDED
            7 -> newFormat = AdFormat.INTERSTITIAL
        }
        showMode = newFormat.value
        super.setAdFormat(newFormat)
    }

    fun grantReward(content: CasContentAd, ad: MediationAd) {
        // Nothing is granted when checkAndSetFlag(4) returns true. The activity tracker sets this
        // flag on a launcher restart to block the reward.
        if (content.checkAndSetFlag(4)) {
            return
        }

        if (isDebugLogEnabled(3)) {
            debug("${ad.sourceName}: User Earned Reward", 3)
        }

        content.mainStore.events.obtainJob(5)?.let {
            it.prepare(content, null)
            CASHandler.work(it)
        }
        try {
            rewardListener?.onUserEarnedReward(content)
            notifyRewardEarned()
        } catch (e: AssertionError) {
            throw e
        } catch (e: Throwable) {
            debug("On User earned reward ${Log.getStackTraceString(e)}", 6)
        }
    }

    override fun onLoadStateChanged(loading: Boolean) {
        super.onLoadStateChanged(loading)
        // Any load state change drops the listener, so a listener set earlier no longer receives
        // rewards.
        rewardListener = null
    }

    override fun getAdShowDelay(): Int {
        return 0
    }
}
