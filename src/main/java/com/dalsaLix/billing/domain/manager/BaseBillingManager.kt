/*
 * Base class for billing managers built on an AppBillingClient: it launches a purchase flow and
 * passes a successful token to the subclass for verification, and it keeps re-sending
 * unacknowledged purchases of one product type until they verify. Token submissions are
 * deduplicated through two concurrent maps. The first holds the shared in-flight Observable for
 * each token. The second holds final outcomes (success or token already used), which are replayed
 * instead of calling the backend again. Errors that can be retried become stream errors and are
 * retried a minute later, while subclasses supply the tag, the product ids they own and the
 * verification stream.
 */
package com.dalsaLix.billing.domain.manager

import android.app.Activity
import com.dalsaLix.billing.AppBillingClient
import com.dalsaLix.billing.domain.model.BillingFlowResult
import com.dalsaLix.billing.domain.model.PurchaseData
import com.dalsaLix.billing.domain.model.PurchaseResult
import com.dalsaLix.storage.data.network.model.error.ErrorModel
import com.dalsaLix.storage.data.network.model.error.firebase.ErrorStatus
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

abstract class BaseBillingManager(
    protected val appBillingClient: AppBillingClient,
    protected val schedulersProvider: SchedulersProvider,
) {

    abstract val tag: String
        get
    /**
     * Lazy because tag is abstract and overridden in a subclass, so reading it while the base
     * class is being constructed would see the subclass property before it is set.
     */
    protected val taggedTimber: TaggedTimber by lazy { TaggedTimber(tag) }

    abstract fun getCachedProductIds(): List<String>
    /**
     * Set.add returns false for an id already present, so onVerificationFailed fires at most once
     * per product id for this manager instance.
     */
    private val reportedVerificationFailureProductIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * One cached Observable per token while a submission is running; the entry is removed when
     * that source terminates.
     */
    private val purchaseTokenSubmissions = ConcurrentHashMap<String, Observable<Result<*>>>()
    /**
     * Tokens with a final outcome; entries are only added, never removed, and only success or
     * token-already-used results are stored.
     */
    private val settledPurchaseTokenResults = ConcurrentHashMap<String, Result<*>>()

    fun checkPurchasedSubscriptions() = appBillingClient.checkPurchasedSubscriptions()

    /**
     * A flow error is copied field by field into PurchaseResult.Error; a success hands the
     * purchase token to the subclass verification stream.
     */
    fun launchBillingFlow(activity: Activity?, purchaseData: PurchaseData): Observable<PurchaseResult> =
        appBillingClient.launchBillingFlow(activity, purchaseData)
            .flatMapObservable { billingFlowResult ->
                when (billingFlowResult) {
                    is BillingFlowResult.Error -> Observable.just(
                        PurchaseResult.Error(
                            billingFlowResult.type,
                            billingFlowResult.stage,
                            billingFlowResult.responseCode,
                            billingFlowResult.subResponseCode,
                            billingFlowResult.debugMessage
                        )
                    )
                    is BillingFlowResult.Success -> getPurchaseVerificationObservable(
                        purchaseData,
                        billingFlowResult.purchaseToken
                    )
                }
            }

    fun checkUnacknowledgedPurchases(
        productType: String,
        verificationObservableCreator: (String, String) -> Observable<out Result<*>>,
        onVerificationFailed: (String, ErrorModel) -> Unit
    ): Observable<Result<*>> = appBillingClient.unacknowledgedPurchases
        .filter { it.first == productType }
        .map { it.second }
        .doOnSubscribe {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} unacknowledged purchases check started")
            }
        }
        .flatMap { purchaseList ->
            if (StorageGateway.isLogsEnabled()) {
                val unacknowledgedCount = purchaseList.count { !it.isAcknowledged }
                taggedTimber.timber.d(
                    "${taggedTimber.tagPrefix} obtained purchases | total: ${purchaseList.size}, unacknowledged: $unacknowledgedCount"
                )
            }
            // Only the first matching purchase of each emitted list is handled; purchases with no
            // products or with an already settled token are skipped.
            val purchase = purchaseList.firstOrNull {
                !it.isAcknowledged &&
                    it.products.isNotEmpty() &&
                    !settledPurchaseTokenResults.containsKey(it.purchaseToken)
            }
            purchase?.let {
                if (StorageGateway.isLogsEnabled()) {
                    taggedTimber.timber.d("${taggedTimber.tagPrefix} has unacknowledged purchase with not empty products list, sending it")
                }
                val productId = it.products.first()
                val purchaseToken = it.purchaseToken
                // A purchase whose first product is not in this manager's cached ids is left for
                // another manager by returning an empty stream.
                if (productId in getCachedProductIds()) {
                    // Failures are reported only when the status is not unauthorized, not
                    // token-already-used and not a lost connection, and only the first time for
                    // that product id.
                    submitPurchaseToken(purchaseToken) { verificationObservableCreator(productId, purchaseToken) }
                        .doOnNext { result ->
                            if (result is Result.Error &&
                                result.error.status != ErrorStatus.UNAUTHORIZED &&
                                !isPurchaseTokenAlreadyUsed(result) &&
                                !result.error.isNoConnectionStatus() &&
                                reportedVerificationFailureProductIds.add(productId)) {
                                onVerificationFailed(productId, result.error)
                            }
                        }
                } else {
                    if (StorageGateway.isLogsEnabled()) {
                        taggedTimber.timber.d("${taggedTimber.tagPrefix} unacknowledged purchase $productId isn't related to this manager")
                    }
                    Observable.empty<Result<*>>()
                }
            } ?: run {
                if (StorageGateway.isLogsEnabled()) {
                    taggedTimber.timber.d("${taggedTimber.tagPrefix} no unacknowledged purchases")
                }
                Observable.empty<Result<*>>()
            }
        }
        .flatMap { result ->
            when (result) {
                is Result.Success -> {
                    Observable.just(result)
                }
                is Result.Error -> {
                    if (StorageGateway.isLogsEnabled()) {
                        taggedTimber.timber.d("${taggedTimber.tagPrefix} unacknowledged purchase sending error | status: ${result.error.status}")
                    }

                    // No reason to retry account not authorized error
                    if (result.error.status == ErrorStatus.UNAUTHORIZED) {
                        Observable.just(result)
                    } else if (result.error.status == ErrorStatus.ERR_PLAY_PURCHASE_TOKEN_ALREADY_USED) {
                        // An already used token is passed on without retrying
                        Observable.just(result)
                    } else {
                        // Turning the error into a stream error triggers retryWhen below, which
                        // resubscribes the whole chain, including the purchase source, so the
                        // token is sent again unless it has been settled.
                        Observable.error(IllegalStateException("unacknowledged purchase not verified | status: ${result.error.status}"))
                    }
                }
                else -> {
                    // Result types other than Success and Error produce nothing.
                    Observable.empty()
                }
            }
        }
        .retryWhen { observable ->
            observable.flatMap {
                // Each failure waits one minute on the computation scheduler before resubscribing,
                // with no limit on the number of retries.
                Observable.timer(1, TimeUnit.MINUTES, schedulersProvider.computation())
            }
        }

    protected fun submitPurchaseToken(
        purchaseToken: String,
        submission: () -> Observable<out Result<*>>
    ): Observable<Result<*>> = Observable.defer {
        // computeIfAbsent makes concurrent callers with the same token share one cached stream, so
        // the submission runs once while in flight; the outer defer does this lookup at
        // subscription time rather than when the call is made.
        purchaseTokenSubmissions.computeIfAbsent(purchaseToken) {
            // Removing the map entry when the source ends lets a later call submit a token again
            // if its result was not settled, for example after a connection error.
            Observable.defer {
                // A settled token replays its stored result without calling the submission again.
                settledPurchaseTokenResults[purchaseToken]?.let { Observable.just(it) }
                    ?: submission().doOnNext { result -> settlePurchaseToken(purchaseToken, result) }
            }
                .doFinally { purchaseTokenSubmissions.remove(purchaseToken) }
                .cache()
        }
    }

    private fun settlePurchaseToken(purchaseToken: String, result: Result<*>) {
        if (isPurchaseTokenAlreadyUsed(result)) {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.w("${taggedTimber.tagPrefix} purchase token already used | tokenTail: ${purchaseToken.takeLast(8)}")
            }
        }
        // Other errors are not stored, so the token can be resubmitted later; putIfAbsent keeps
        // the first settled result if two arrive.
        if (result is Result.Success || isPurchaseTokenAlreadyUsed(result)) {
            settledPurchaseTokenResults.putIfAbsent(purchaseToken, result)
        }
    }

    private fun isPurchaseTokenAlreadyUsed(result: Result<*>): Boolean =
        result is Result.Error && result.error.status == ErrorStatus.ERR_PLAY_PURCHASE_TOKEN_ALREADY_USED

    protected fun startProductDetailsTimeout(
        isHandled: AtomicBoolean,
        onTimeout: () -> Unit
    ): Disposable = Completable.timer(
        PRODUCT_DETAILS_TIMEOUT_SECONDS,
        TimeUnit.SECONDS,
        schedulersProvider.computation()
    ).subscribe {
        // Whoever wins the compare-and-set handles the outcome: if product details arrive at 3 s
        // and set the flag, the 8 s timer does nothing, and if the timer fires first, a late
        // result that checks the same flag is ignored.
        if (isHandled.compareAndSet(false, true)) {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} query product details | timed out")
            }
            onTimeout()
        }
    }

    abstract fun getPurchaseVerificationObservable(purchaseData: PurchaseData, purchaseToken: String): Observable<PurchaseResult>

    private companion object {
        // Number of seconds startProductDetailsTimeout waits before calling onTimeout.
        private const val PRODUCT_DETAILS_TIMEOUT_SECONDS = 8L
    }
}
