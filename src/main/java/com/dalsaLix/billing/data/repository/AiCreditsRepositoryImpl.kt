/*
 * Each method builds a cold stream from one AiCreditsApi call, so no request is made until
 * something subscribes. No scheduler is set here; AiCreditsInteractor adds subscribeOn. A
 * successful item passes through a SuccessMapper built on the Firebase functions error handler.
 * Any upstream error is caught by onErrorReturn and replaced with a single item from an
 * ErrorMapper built on the API error handler, and then the stream completes. The streams are typed
 * Observable<*>, so callers such as AiCreditsInteractor cast them to the Result type they expect.
 */
package com.dalsaLix.billing.data.repository

import com.dalsaLix.billing.data.network.api.AiCreditsApi
import com.dalsaLix.billing.data.network.model.request.CheckPurchaseRequest
import com.dalsaLix.billing.data.network.model.request.PurchaseRequest
import com.dalsaLix.billing.data.network.model.request.SubmitAdViewedRequest
import com.dalsaLix.billing.domain.repository.AiCreditsRepository
import com.dalsaLix.storage.data.network.handlers.impl.ApiErrorHandler
import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import io.reactivex.Observable

/**
 * Each call decodes the backend's answer with its mapper; a failed call becomes an error Result.
 */
class AiCreditsRepositoryImpl(
    private val aiCreditsApi: AiCreditsApi,
    private val errorHandler: ApiErrorHandler,
    private val firebaseErrorHandler: FirebaseFunctionsErrorHandler,
    private val schedulersProvider: SchedulersProvider,
) : AiCreditsRepository {

    /**
     * New mapper instances are made on every call, and the request goes out with the API's empty
     * default body.
     */
    override fun getBalance(): Observable<*> = aiCreditsApi.getBalance()
        .map(GetBalanceSuccessMapper(firebaseErrorHandler))
        .onErrorReturn(GetBalanceErrorMapper(errorHandler))

    override fun getAdsStatus(): Observable<*> = aiCreditsApi.getAdsStatus()
        .map(GetAdsStatusSuccessMapper(firebaseErrorHandler))
        .onErrorReturn(GetAdsStatusErrorMapper(errorHandler))

    override fun getPurchaseOptions(): Observable<*> = aiCreditsApi.getPurchaseOptions()
        .map(GetPurchaseOptionsSuccessMapper(firebaseErrorHandler))
        .onErrorReturn(GetPurchaseOptionsErrorMapper(errorHandler))

    override fun getEconomy(): Observable<*> = aiCreditsApi.getEconomy()
        .map(GetEconomySuccessMapper(firebaseErrorHandler))
        .onErrorReturn(GetEconomyErrorMapper(errorHandler))

    override fun getAltPaymentData(): Observable<*> = aiCreditsApi.getAltPaymentData()
        .map(GetAltPaymentDataSuccessMapper(firebaseErrorHandler))
        .onErrorReturn(GetAltPaymentDataErrorMapper(errorHandler))

    /** The store's purchase token and the product it bought, for the backend to confirm. */
    override fun sendPurchase(purchaseOptionId: String, paymentMethod: String): Observable<*> =
        aiCreditsApi.sendPurchase(CheckPurchaseRequest(PurchaseRequest(transactionId = purchaseOptionId, productId = paymentMethod)))
            .map(SendPurchaseSuccessMapper(firebaseErrorHandler))
            .onErrorReturn(SendPurchaseErrorMapper(errorHandler))

    /**
     * adId and completed go into SubmitAdViewedRequest in that order; AiCreditsInteractor passes
     * this stream on without a cast.
     */
    override fun submitAdViewed(adId: String, completed: Boolean): Observable<*> =
        aiCreditsApi.submitAdViewed(SubmitAdViewedRequest(adId, completed))
            .map(SubmitAdViewedSuccessMapper(firebaseErrorHandler))
            .onErrorReturn(SubmitAdViewedErrorMapper(errorHandler))
}
