package com.dalsaLix.manager.ads.reward

import com.dalsaLix.billing.domain.interactor.AiCreditsInteractor
import com.dalsaLix.manager.ads.AdRewardedType
import com.dalsaLix.manager.ads.toRewardShowName
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import io.reactivex.Observable

/**
 * Submits a watched AI-credits ad to the backend, which grants the credits; the ad is named by its
 * rewarded show name, such as "ai_credits_rewarded".
 */
class AiAdRewardProvider(
    private val aiInteractor: AiCreditsInteractor,
) {

    fun submitAdViewed(adsProvider: String, adRewardedType: AdRewardedType): Observable<*> =
        aiInteractor.submitAdViewed(AdPlacement.AI_CREDITS.toRewardShowName(adRewardedType), true)
}
