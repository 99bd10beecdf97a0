package com.dalsaLix.billing.domain.interactor

import com.dalsaLix.billing.domain.model.ai.AiCreditsPurchaseOption
import com.dalsaLix.billing.domain.repository.AiCreditsRepository
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.ai.AiAdsStatus
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import io.reactivex.Observable

/**
 * AI credit packs: the offers, the ads status and purchases confirmed with the backend. Each call
 * is subscribed on IO.
 */
class AiCreditsInteractor(
    private val repository: AiCreditsRepository,
    private val schedulersProvider: SchedulersProvider,
) {
    // The repository's streams are typed Observable<*>; their items are the mappers' Results.
    @Suppress("UNCHECKED_CAST")
    fun getPurchaseOptions() = repository.getPurchaseOptions()
        .subscribeOn(schedulersProvider.io()) as Observable<Result<List<AiCreditsPurchaseOption>>>

    @Suppress("UNCHECKED_CAST")
    fun getAdsStatus() = repository.getAdsStatus()
        .subscribeOn(schedulersProvider.io()) as Observable<Result<AiAdsStatus>>

    @Suppress("UNCHECKED_CAST")
    fun sendPurchase(token: String, productId: String) = repository.sendPurchase(token, productId)
        .subscribeOn(schedulersProvider.io()) as Observable<Result<Unit>>

    fun submitAdViewed(adId: String, completed: Boolean) = repository.submitAdViewed(adId, completed)
        .subscribeOn(schedulersProvider.io())
}
