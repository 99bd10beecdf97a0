/*
 * Declares the premium subscription operations as RxJava Observables whose values come wrapped in
 * Result. It covers reading purchase options and subscription state, sending purchases and gifts,
 * refunds, and claiming demo premium.
 */
package com.dalsaLix.billing.domain.repository

import com.dalsaLix.billing.domain.model.premium.SubscriptionPurchaseOption
import com.dalsaLix.billing.domain.model.premium.SubscriptionPurchaseOptionsBundle
import com.dalsaLix.billing.domain.model.premium.SubscriptionStatus
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.premium.PremiumStatusTier
import io.reactivex.Observable

/**
 * Repository for Premium subscription operations
 */
interface PremiumRepository {
    fun getPurchaseOptions(): Observable<Result<SubscriptionPurchaseOptionsBundle>>

    fun getWelcomePurchaseOption(): Observable<Result<SubscriptionPurchaseOption>>

    fun getOwnSubscriptionStatus(): Observable<Result<SubscriptionStatus>>

    /**
     * Gives only whether another user subscribes, while getUserSubscriptionTier below gives that
     * user's tier.
     */
    fun getUserSubscriptionStatus(userId: Long): Observable<Result<Boolean>>

    fun getUserSubscriptionTier(userId: Long): Observable<Result<PremiumStatusTier>>

    fun sendPurchase(token: String, productId: String): Observable<Result<Unit>>

    fun sendGift(userId: Long, token: String, productId: String): Observable<Result<Boolean>>

    fun initiateRefund(): Observable<Result<Boolean>>

    fun claimDemoPremium(adsProvider: String, userId: Long): Observable<Result<Unit>>

    /**
     * Unlike claimDemoPremium, names the user by a temporary string id and also passes customData.
     */
    fun claimDemoPremiumWebhook(adsProvider: String, temporaryUserId: String, customData: String): Observable<Result<Unit>>
}
