package com.dalsaLix.billing.domain.repository

import io.reactivex.Observable

/**
 * Repository for Premium subscription operations
 */
interface PremiumRepository {
    fun getUserSubscriptionTier(userId: Long): Observable<*>
    fun getUserSubscriptionStatus(userId: Long): Observable<*>
    fun getOwnSubscriptionStatus(): Observable<*>
    fun claimDemoPremium(code: String, userId: Long): Observable<*>
    fun claimDemoPremiumWebhook(
        code: String,
        sessionId: String,
        payload: String
    ): Observable<*>
    fun initiateRefund(): Observable<*>
    fun getPurchaseOptions(): Observable<*>
    fun getWelcomePurchaseOption(): Observable<*>
    /**
     * paymentMethod is nullable here, unlike AiCreditsRepository.sendPurchase, so a purchase may
     * be sent without naming a method.
     */
    fun sendPurchase(purchaseOptionId: String, paymentMethod: String?): Observable<*>
    /**
     * Unlike sendPurchase, the target user is passed explicitly as recipientUserId.
     */
    fun sendGift(
        recipientUserId: Long,
        purchaseOptionId: String,
        paymentMethod: String?
    ): Observable<*>
}
