package com.dalsaLix.billing.domain.interactor

import com.dalsaLix.billing.domain.repository.AiCreditsRepository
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

    fun getAdsStatus() = repository.getAdsStatus()
        .subscribeOn(schedulersProvider.io())

    fun sendPurchase(token: String, productId: String) = repository.sendPurchase(token, productId)
        .subscribeOn(schedulersProvider.io())
}
