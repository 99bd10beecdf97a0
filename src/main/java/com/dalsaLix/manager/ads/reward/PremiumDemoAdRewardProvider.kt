package com.dalsaLix.manager.ads.reward

import com.dalsaLix.manager.ads.AdRewardedType
import com.dalsaLix.manager.ads.helper.reward.TemporaryUserIdProvider
import com.dalsaLix.storage.domain.model.Result
import io.reactivex.Observable

/**
 * Submits the demo premium reward: the watched ad is saved as a pending reward, which
 * PremiumDemoRewardHelper claims.
 */
class PremiumDemoAdRewardProvider {

    /** An integrity reward, saved with the moment the ad was watched and its lowercase type. */
    fun submitAdViewed(adsProvider: String, adRewardedType: AdRewardedType): Observable<Result<Unit>> =
        PremiumDemoRewardHelper.savePendingIntegrityReward(
            adsProvider,
            System.currentTimeMillis(),
            adRewardedType.name.lowercase(),
        ).doOnNext { PremiumDemoRewardHelper.claimPendingReward() }

    /** A reward that the ad SDK's webhook confirms, tagged with the show's [customData]. */
    fun submitAdViewedSimple(
        adsProvider: String,
        adRewardedType: AdRewardedType,
        customData: String,
    ): Observable<Result<Unit>> =
        PremiumDemoRewardHelper.savePendingWebhookReward(
            adsProvider,
            TemporaryUserIdProvider.getOrGenerate(),
            customData,
        ).doOnNext { PremiumDemoRewardHelper.claimPendingReward() }
}
