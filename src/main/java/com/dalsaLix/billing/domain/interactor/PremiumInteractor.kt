/*
 * Adds only the IO subscribeOn to the repository's streams, so the upstream request starts on IO.
 * The thread that results are observed on is left to the caller. The two properties build a new
 * stream on every read instead of caching one.
 */
package com.dalsaLix.billing.domain.interactor

import com.dalsaLix.billing.domain.repository.PremiumRepository
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider

/**
 * Premium subscriptions: offers, the user's status, purchases confirmed with the backend, refunds
 * and demo premium. Each call is subscribed on IO.
 */
class PremiumInteractor(
    private val repository: PremiumRepository,
    private val schedulersProvider: SchedulersProvider,
) {
    fun getPurchaseOptions() = repository.getPurchaseOptions()
        .subscribeOn(schedulersProvider.io())

    /**
     * Java sees this getter as welcomePurchaseOptionValue().
     */
    @get:JvmName("welcomePurchaseOptionValue")
    val welcomePurchaseOption
        get() = repository.getWelcomePurchaseOption()
            .subscribeOn(schedulersProvider.io())

    fun getOwnSubscriptionStatus() = repository.getOwnSubscriptionStatus()
        .subscribeOn(schedulersProvider.io())

    /**
     * Without this name, the getter would compile to getOwnSubscriptionStatus() and clash on the
     * JVM with the function above; Java callers use ownSubscriptionStatusValue().
     */
    @get:JvmName("ownSubscriptionStatusValue")
    val ownSubscriptionStatus
        get() = getOwnSubscriptionStatus()

    fun getUserSubscriptionTier(userId: Long) = repository.getUserSubscriptionTier(userId)
        .subscribeOn(schedulersProvider.io())

    fun sendPurchase(purchaseToken: String, productId: String) = repository.sendPurchase(purchaseToken, productId)
        .subscribeOn(schedulersProvider.io())

    fun sendGift(recipientId: Long, purchaseToken: String, productId: String) =
        repository.sendGift(recipientId, purchaseToken, productId)
            .subscribeOn(schedulersProvider.io())

    fun initiateRefund() = repository.initiateRefund()
        .subscribeOn(schedulersProvider.io())

    fun claimDemoPremium(adsProvider: String, userId: Long) = repository.claimDemoPremium(adsProvider, userId)
        .subscribeOn(schedulersProvider.io())

    fun claimDemoPremiumWebhook(adsProvider: String, temporaryUserId: String, customData: String) =
        repository.claimDemoPremiumWebhook(adsProvider, temporaryUserId, customData)
            .subscribeOn(schedulersProvider.io())
}
