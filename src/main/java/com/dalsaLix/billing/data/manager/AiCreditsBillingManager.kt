/*
 * Loads purchasable AI credit packs from the backend, prices them through Google Play Billing and
 * sends completed purchases to the backend for verification. loadPurchaseOptions merges a shared
 * subject with the interactor's load stream. That load stream emits nothing itself: a success goes
 * through parsePurchaseOptionsResult, queryProductDetails and onQuerySuccess, while an error is
 * pushed straight into the subject. So subscribers receive every result through the subject. The
 * product ids from the last non-empty load are kept in preferences for getCachedProductIds.
 */
package com.dalsaLix.billing.data.manager

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.dalsaLix.billing.AppBillingClient
import com.dalsaLix.billing.domain.interactor.AiCreditsInteractor
import com.dalsaLix.billing.domain.manager.BaseBillingManager
import com.dalsaLix.billing.domain.model.BillingProduct
import com.dalsaLix.billing.domain.model.PurchaseData
import com.dalsaLix.billing.domain.model.PurchaseErrorType
import com.dalsaLix.billing.domain.model.PurchaseFailureStage
import com.dalsaLix.billing.domain.model.PurchaseResult
import com.dalsaLix.billing.domain.model.ai.AiCreditsPaymentPlan
import com.dalsaLix.billing.domain.model.ai.AiCreditsPurchaseOption
import com.dalsaLix.storage.data.network.model.error.ErrorModel
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.atomic.AtomicBoolean

class AiCreditsBillingManager(
    appBillingClient: AppBillingClient,
    schedulersProvider: SchedulersProvider,
    private val aiCreditsInteractor: AiCreditsInteractor,
    private val preferenceHelper: PreferenceHelper
) : BaseBillingManager(appBillingClient, schedulersProvider) {

    override val tag: String = "AI Credits Billing"
    /**
     * Hot and shared by all subscribers of loadPurchaseOptions; a PublishSubject does not replay,
     * so a subscriber sees only what is emitted after it subscribes.
     */
    private val purchaseOptionsSubject = PublishSubject.create<Result<List<AiCreditsPaymentPlan>>>()

    override fun getCachedProductIds(): List<String> {
        // Returns the ids stored by parsePurchaseOptionsResult, which may come from an earlier
        // load.
        return preferenceHelper.aiCreditProductIds
    }

    override fun getPurchaseVerificationObservable(
        purchaseData: PurchaseData,
        purchaseToken: String
    ): Observable<PurchaseResult> {
        // A backend success becomes PurchaseResult.Success and an error becomes a
        // VERIFICATION-stage error carrying the backend error; any other Result subtype is dropped
        // by emitting nothing.
        return submitPurchaseToken(purchaseToken) {
            aiCreditsInteractor.sendPurchase(
                token = purchaseToken,
                productId = purchaseData.product.productId
            )
        }.flatMap { result ->
            when (result) {
                is Result.Success -> Observable.just(PurchaseResult.Success)
                is Result.Error -> Observable.just(
                    PurchaseResult.Error(
                        type = PurchaseErrorType.UNDEFINED,
                        stage = PurchaseFailureStage.VERIFICATION,
                        verificationError = result.error
                    )
                )
                else -> Observable.empty()
            }
        }
    }

    fun loadPurchaseOptions(): Observable<Result<List<AiCreditsPaymentPlan>>> {
        // The subject is the first source in the merge, so it is subscribed before the load starts
        // and catches the results the load pushes into it.
        return purchaseOptionsSubject.hide()
            .mergeWith(
                aiCreditsInteractor.getPurchaseOptions()
                    .doOnNext { result ->
                        when (result) {
                            is Result.Success -> parsePurchaseOptionsResult(result.data)
                            is Result.Error -> purchaseOptionsSubject.onNext(Result.error(result.error))
                            else -> Unit
                        }
                    }
                    .doOnError { e ->
                        taggedTimber.e(e)
                        // doOnError does not swallow the throwable, so after this error item the
                        // subscriber also receives the stream error through the merge.
                        purchaseOptionsSubject.onNext(Result.error(ErrorModel().copy(throwable = e)))
                    }
                    .flatMap { Observable.empty<Result<List<AiCreditsPaymentPlan>>>() }
            )
            .subscribeOn(schedulersProvider.io())
    }

    private fun parsePurchaseOptionsResult(
        list: List<AiCreditsPurchaseOption>
    ) {
        // When the billing client is not ready, no Play query is made and the subscriber gets only
        // this error.
        if (appBillingClient.isReady) {
            val paymentPlans = mapSubscriptionPaymentPlans(list)
            // An empty backend list leaves the previously cached ids untouched instead of clearing
            // them.
            val productIds = paymentPlans.map { plan -> plan.storeProduct.productId }.distinct()
            if (productIds.isNotEmpty()) {
                preferenceHelper.setAiCreditProductIds(productIds)
            }
            queryProductDetails(paymentPlans)
        } else {
            purchaseOptionsSubject.onNext(
                Result.error(
                    ErrorModel().copy(message = "Billing client is not ready")
                )
            )
        }
    }

    private fun queryProductDetails(paymentPlans: List<AiCreditsPaymentPlan>) {
        // Only the first of the billing response and the timeout gets handled
        val responded = AtomicBoolean(false)
        // The timeout and the billing callback race on responded, and whichever flips it first
        // wins. If the timeout fires first, the timeout error is emitted and the later billing
        // response is only logged.
        val timeout = startProductDetailsTimeout(responded) {
            purchaseOptionsSubject.onNext(
                Result.error(ErrorModel().copy(message = "Product details request timed out"))
            )
        }
        appBillingClient.queryProductDetails(
            paymentPlans.map { it.storeProduct.productId }.distinct(),
            BillingClient.ProductType.INAPP
        ) { result, productDetails ->
            if (!responded.compareAndSet(false, true)) {
                if (StorageGateway.isLogsEnabled()) {
                    taggedTimber.timber.d("${taggedTimber.tagPrefix} query product details | late response ignored")
                }
                return@queryProductDetails
            }
            // Disposing the timer stops a timeout error from following a response that has already
            // been handled.
            timeout.dispose()
            // Any non-OK code emits an error with the billing client's debug message and no plans.
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                onQuerySuccess(productDetails, paymentPlans)
            } else {
                purchaseOptionsSubject.onNext(
                    Result.error(ErrorModel().copy(message = result.debugMessage))
                )
            }
        }
    }

    private fun onQuerySuccess(
        productDetails: List<ProductDetails>,
        paymentPlans: List<AiCreditsPaymentPlan>
    ) {
        // Only products that have one-time offer details and a matching plan are kept. If the
        // backend lists 3 ids and Play returns details for 2, only those 2 plans are emitted. The
        // price stays in micros, so 1990000 means 1.99 in the offer's currency.
        val subscriptionPaymentPlans = productDetails.mapNotNull { details ->
            details.oneTimePurchaseOfferDetails?.let { offer ->
                paymentPlans.find { it.storeProduct.productId == details.productId }?.let { paymentPlan ->
                    paymentPlan.copy(
                        storeProduct = paymentPlan.storeProduct.copy(
                            priceMicro = offer.priceAmountMicros,
                            currency = offer.priceCurrencyCode,
                            offerToken = offer.offerToken.orEmpty(),
                            productDetails = details
                        )
                    )
                }
            }
        }

        purchaseOptionsSubject.onNext(Result.success(subscriptionPaymentPlans))
    }

    private fun mapSubscriptionPaymentPlans(
        list: List<AiCreditsPurchaseOption>
    ): List<AiCreditsPaymentPlan> {
        // Each plan starts with only its product id; the price, currency, offer token and details
        // are filled in by onQuerySuccess.
        return list.map { option ->
            AiCreditsPaymentPlan(
                creditsCount = option.credits,
                storeProduct = BillingProduct.Store.OneTimePurchase(
                    productId = option.productId
                )
            )
        }
    }
}
