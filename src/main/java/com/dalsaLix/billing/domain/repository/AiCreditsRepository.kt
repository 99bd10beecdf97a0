package com.dalsaLix.billing.domain.repository

import io.reactivex.Observable

/**
 * Клиент системы зарядок ai_credits. Покрывает чтение состояния кошелька (баланс/ads-статус/
 * каталог), а также поток покупки зарядок и подтверждение просмотра рекламы.
 */
interface AiCreditsRepository {
    /**
     * Every call returns Observable<*>, so the emitted type is not fixed here and callers must
     * cast what they receive.
     */
    fun getBalance(): Observable<*>
    fun getAdsStatus(): Observable<*>
    fun getPurchaseOptions(): Observable<*>
    fun getEconomy(): Observable<*>
    fun getAltPaymentData(): Observable<*>
    fun sendPurchase(
        purchaseOptionId: String,
        paymentMethod: String
    ): Observable<*>
    fun submitAdViewed(adId: String, completed: Boolean): Observable<*>
}
