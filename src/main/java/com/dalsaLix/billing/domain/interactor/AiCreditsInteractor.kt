package com.dalsaLix.billing.domain.interactor

import com.dalsaLix.billing.domain.repository.AiCreditsRepository
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.ai.AiAdsStatus
import io.reactivex.Observable
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider

/**
 * AI credit packs: the offers, the ads status and purchases confirmed with the backend. Each call
 * is subscribed on IO.
 */
class AiCreditsInteractor(
    private val repository: AiCreditsRepository,
    private val schedulersProvider: SchedulersProvider,
) {
    fun getPurchaseOptions() = repository.getPurchaseOptions()
        .subscribeOn(schedulersProvider.io())

    @Suppress("UNCHECKED_CAST")
    fun getAdsStatus() = (repository.getAdsStatus() as Observable<Result<AiAdsStatus>>)
        .subscribeOn(schedulersProvider.io())

    fun submitAdViewed(adId: String, completed: Boolean) = repository.submitAdViewed(adId, completed)
        .subscribeOn(schedulersProvider.io())

    fun sendPurchase(token: String, productId: String) = repository.sendPurchase(token, productId)
        .subscribeOn(schedulersProvider.io())
}
