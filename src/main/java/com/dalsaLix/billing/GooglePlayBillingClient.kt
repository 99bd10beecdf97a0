/*
 * Wraps the Google Play Billing library behind AppBillingClient and turns its callbacks into
 * RxJava streams and plain callbacks. The lifecycle onCreate builds and connects a BillingClient,
 * with this object as both the setup listener and the purchase listener. Setup results drive
 * readySubject and a timed reconnect that calls onCreate again. launchBillingFlow stores the
 * purchase in pendingPurchase, starts the Play UI and returns the next value of
 * billingFlowSubject. onPurchasesUpdated fills that subject with an error mapped from the response
 * code, or through processPendingPurchases with a Success for the matching purchase.
 * queryPurchases pushes owned subscription ids and unacknowledged purchases into subjects read by
 * checkPurchasedSubscriptions and getUnacknowledgedPurchases, while setup, query and
 * missing-product failures are reported once per key.
 */
package com.dalsaLix.billing

import android.app.Activity
import android.content.Context

import androidx.lifecycle.LifecycleObserver

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.UnfetchedProduct
import com.dalsaLix.billing.domain.model.BillingFlowResult
import com.dalsaLix.billing.domain.model.PurchaseData
import com.dalsaLix.billing.domain.model.PurchaseErrorType
import com.dalsaLix.billing.domain.model.PurchaseFailureStage
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.utils.extentions.autoDispose
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import timber.log.Timber

/**
 * Google Play Billing client.
 */
class GooglePlayBillingClient(
    private val context: Context,
    private val schedulersProvider: SchedulersProvider
) : AppBillingClient,
    BillingClientStateListener,
    LifecycleObserver,
    PurchasesUpdatedListener {

    /**
     * Created by onCreate and replaced on each reconnect; it stays null until onCreate runs with
     * isGooglePlayEdition true, so every caller checks it for null and readiness first.
     */
    private var billingClient: BillingClient? = null

    /**
     * Counts reconnects caused by BILLING_UNAVAILABLE; reconnectWithDelay stops scheduling them
     * once it reaches MAX_BILLING_UNAVAILABLE_RETRIES (3), and nothing here resets it.
     */
    private var billingUnavailableRetriesCount = 0
    /**
     * Gates onCreate and observeReady: while false, no client is built and observeReady emits a
     * single false.
     */
    private var isGooglePlayEdition: Boolean = false
    /**
     * Purchase of the flow in progress, matched by onPurchasesUpdated; it is never cleared, so a
     * later OK update is matched against the last launched purchase.
     */
    private var pendingPurchase: PurchaseData? = null

    /**
     * Holds the timeout and reconnect timers so onDestroy can cancel them all at once.
     */
    private val rxSubscriptions = CompositeDisposable()
    private val taggedTimber = TaggedTimber("Google Play Billing")
    /**
     * A PublishSubject does not replay, so launchBillingFlow only sees values emitted after it
     * subscribes; a value emitted with no subscriber is dropped.
     */
    private val billingFlowSubject: PublishSubject<BillingFlowResult> = PublishSubject.create()
    /**
     * Deduplicated owned subscription product ids; as a BehaviorSubject it hands late subscribers
     * the last list.
     */
    private val purchasedSubsProductIdsSubject: BehaviorSubject<List<String>> =
        BehaviorSubject.create()
    /**
     * Pairs of product type and that type's unacknowledged purchases, one emission per
     * queryPurchases answer.
     */
    private val unacknowledgedPurchasesSubject: PublishSubject<Pair<String, List<Purchase>>> =
        PublishSubject.create()

    // BehaviorSubject seeded with `false` — a fresh subscriber to `observeReady()` gets the last emitted state
    // immediately. `distinctUntilChanged` in `observeReady()` collapses repeated emissions
    // so consumers only see real transitions.
    private val readySubject: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)

    // Keys of issues already reported, so each one is reported only once
    private val reportedIssueKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Starts already disposed so the first dispose() call is harmless; afterwards it always points
     * to the latest scheduled reconnect.
     */
    private var reconnectionDisposable: Disposable = Disposables.disposed()

    /**
     * Checks in order that the activity and product details exist, then that the client is ready,
     * and only then builds params and launches; each early failure returns a ready Error with its
     * stage and a short cause instead of throwing.
     */
    override fun launchBillingFlow(
        activity: Activity?,
        purchaseData: PurchaseData
    ): Single<BillingFlowResult> {
        // Stored before any check, so even an aborted launch replaces the previous pending
        // purchase.
        pendingPurchase = purchaseData

        val productDetails = purchaseData.product.productDetails
        val canLaunch = activity != null && productDetails != null
        val billingClient = this.billingClient

        taggedTimber.logD {
            "L2P | launch billing flow | input | productId: ${purchaseData.product.productId}, " +
                "offerTokenPresent: ${purchaseData.product.offerToken.isNotEmpty()}, " +
                "productDetailsPresent: ${productDetails != null}, " +
                "activityPresent: ${activity != null}"
        }

        return when {
            !canLaunch -> {
                taggedTimber.logD {
                    "L2P | launch billing flow | aborted before launch | " +
                        "activity null: ${activity == null}, " +
                        "productDetails null: ${productDetails == null}"
                }
                // The activity is checked first, so with both missing the cause is "no_activity".
                getNotStartedErrorSingle(
                    PurchaseFailureStage.NOT_STARTED,
                    if (activity == null) "no_activity" else "no_product_details"
                )
            }

            // canLaunch already holds here, which is why the !! on productDetails and activity
            // below can't fail.
            billingClient == null || !billingClient.isReady -> {
                taggedTimber.logD {
                    "L2P | launch billing flow | client not ready (client null: ${billingClient == null}, isReady: ${billingClient?.isReady})"
                }
                getNotStartedErrorSingle(
                    PurchaseFailureStage.CLIENT_NOT_READY,
                    if (billingClient == null) "no_client" else "client_not_ready"
                )
            }

            else -> {
                val productDetailsParams =
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails!!)
                        .setOfferToken(purchaseData.product.offerToken)
                        .build()

                val builder = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(listOf(productDetailsParams))

                // Only a Subscription with a non-empty old token becomes a replacement; a one-time
                // purchase or an empty token takes the plain path.
                val oldPurchaseToken = (purchaseData as? PurchaseData.Subscription)?.oldPurchaseToken
                if (!oldPurchaseToken.isNullOrEmpty()) {
                    // Only the last 8 characters of the token are logged.
                    taggedTimber.logD {
                        "L2P | launch billing flow | applying CHARGE_FULL_PRICE upgrade | oldTokenTail: ${oldPurchaseToken.takeLast(8)}"
                    }
                    builder.setSubscriptionUpdateParams(
                        BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                            .setOldPurchaseToken(oldPurchaseToken)
                            .setSubscriptionReplacementMode(
                                BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.CHARGE_FULL_PRICE
                            )
                            .build()
                    )
                } else {
                    taggedTimber.logD { "L2P | launch billing flow | no oldPurchaseToken (plain subscription path)" }
                }
                val billingFlowParams = builder.build()

                // This synchronous result only says whether the Play UI started; the purchase
                // outcome arrives later through onPurchasesUpdated.
                val launchResult = billingClient.launchBillingFlow(activity!!, billingFlowParams)
                taggedTimber.logD {
                    "L2P | launch billing flow | sync result code: ${launchResult.responseCode}, debug: ${launchResult.debugMessage}"
                }
                // On OK the Single waits for the next billingFlowSubject value; any other code
                // finishes at once as an UNDEFINED error carrying that code.
                if (launchResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    billingFlowSubject.hide().firstOrError()
                } else {
                    Single.just(
                        launchResult.toErrorBillingFlowResult(PurchaseErrorType.UNDEFINED)
                    )
                }
            }
        }
    }

    /**
     * OK cancels a pending reconnect and marks the client ready. BILLING_UNAVAILABLE retries with
     * counting and is reported only once the count reaches the limit. Any other code is reported
     * and retried after the same fixed delay, with no cap.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        taggedTimber.logD { "setup finished | result: ${billingResult.responseCode} ${billingResult.debugMessage}" }

        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                reconnectionDisposable.dispose()
                readySubject.onNext(true)
            }

            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                // Trace: the first three BILLING_UNAVAILABLE results schedule retries as the count
                // goes 0→1→2→3; the fourth finds 3, reports, and reconnectWithDelay returns
                // without scheduling, so retries end there.
                if (billingUnavailableRetriesCount >= MAX_BILLING_UNAVAILABLE_RETRIES) {
                    reportSetupFailure(billingResult)
                }
                reconnectWithDelay(backoff = true)
            }

            else -> {
                reportSetupFailure(billingResult)
                reconnectWithDelay()
            }
        }
    }

    /**
     * Builds and connects a fresh client only when none is ready, ending any old one first so only
     * one connection stays open; it is also the target of the reconnect timer.
     */
    override fun onCreate() {
        taggedTimber.logD { "on create | isGooglePlayEdition: $isGooglePlayEdition" }

        if (isGooglePlayEdition) {
            if (!isReady()) {
                billingClient?.endConnection()
                val client = BillingClient.newBuilder(context)
                    .setListener(this)
                    .enablePendingPurchases(
                        PendingPurchasesParams.newBuilder()
                            .enableOneTimeProducts()
                            .build()
                    )
                    .build()
                // startConnection is asynchronous; readiness is signalled later through
                // onBillingSetupFinished.
                client.startConnection(this)
                billingClient = client
            }
        }
    }

    /**
     * Only OK looks at the purchase list, and a null list counts as empty; every other code
     * becomes an Error of the matching type on billingFlowSubject.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        taggedTimber.logD {
            "L2P | purchases updated | code: ${billingResult.responseCode}, debug: ${billingResult.debugMessage}, " +
                "purchases: ${purchases?.size ?: 0}, pendingProductId: ${pendingPurchase?.product?.productId}, " +
                "isUpgrade: ${(pendingPurchase as? PurchaseData.Subscription)?.oldPurchaseToken != null}"
        }
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> processPendingPurchases(purchases.orEmpty())
            BillingClient.BillingResponseCode.USER_CANCELED ->
                billingFlowSubject.onNext(
                    billingResult.toErrorBillingFlowResult(PurchaseErrorType.CANCELLED)
                )

            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ->
                billingFlowSubject.onNext(
                    billingResult.toErrorBillingFlowResult(PurchaseErrorType.ALREADY_OWNED)
                )

            BillingClient.BillingResponseCode.NETWORK_ERROR ->
                billingFlowSubject.onNext(
                    billingResult.toErrorBillingFlowResult(PurchaseErrorType.NETWORK_ERROR)
                )

            else ->
                billingFlowSubject.onNext(
                    billingResult.toErrorBillingFlowResult(PurchaseErrorType.UNDEFINED)
                )
        }
    }

    /**
     * Calls onResult at most once: with the store answer, or, if none comes within
     * QUERY_TIMEOUT_SEC (5 s), with SERVICE_UNAVAILABLE and an empty list, whichever comes first.
     */
    override fun queryProductDetails(
        productIds: List<String>,
        productType: String,
        onResult: (BillingResult, List<ProductDetails>) -> Unit
    ) {
        val client = billingClient
        if (client == null) {
            // Local state problem (not a store problem) — logged only
            taggedTimber.logD { "query product details | no client | type: $productType" }
            // Without a client the answer is given synchronously, in the same shape as a store
            // failure.
            onResult(createUnavailableResult("billing client is not created"), emptyList())
            return
        }
        val queryParams =
            QueryProductDetailsParams
                .newBuilder()
                .setProductList(
                    productIds.map { id ->
                        QueryProductDetailsParams.Product
                            .newBuilder()
                            .setProductId(id)
                            .setProductType(productType)
                            .build()
                    }
                ).build()

        // Shared by the timer and the store callback; compareAndSet lets only the first of them
        // call onResult.
        val guard = AtomicBoolean(false)
        val timeoutDisposable =
            Completable
                .timer(QUERY_TIMEOUT_SEC, TimeUnit.SECONDS, schedulersProvider.computation())
                .observeOn(schedulersProvider.ui())
                .subscribe(
                    {
                        if (guard.compareAndSet(false, true)) {
                            taggedTimber.logD { "query product details | no answer in $QUERY_TIMEOUT_SEC s | type: $productType" }
                            onResult(createUnavailableResult("query timed out"), emptyList())
                        }
                    },
                    { taggedTimber.e(it) }
                )
        // Registered in rxSubscriptions so onDestroy also cancels a pending timeout.
        timeoutDisposable.autoDispose(rxSubscriptions)

        // CompositeDisposable.remove also disposes the timer, so a store answer in time stops the
        // timeout from firing.
        client.queryProductDetailsAsync(queryParams) { billingResult, procuringDetails ->
            rxSubscriptions.remove(timeoutDisposable)

            // Missing products are reported even when the timeout already answered, because only
            // the onResult call is guarded.
            val unfetched = procuringDetails.unfetchedProductList
            if (unfetched.isNotEmpty()) {
                taggedTimber.logD {
                    "query product details | type: $productType, unfetched: ${unfetched.joinToString { "${it.productId} (status: ${it.statusCode})" }}"
                }
                reportMissingProducts(productType, unfetched)
            }
            if (guard.compareAndSet(false, true)) {
                onResult(billingResult, procuringDetails.productDetailsList)
            }
        }
    }

    private fun reportQueryPurchasesFailure(productType: String, billingResult: BillingResult) {
        taggedTimber.logW {
            "query purchases failed | type: $productType, code: ${billingResult.responseCode}, debug: ${billingResult.debugMessage}"
        }
        // Only blocking codes are reported, once per type and code
        val isBlocking = billingResult.responseCode ==
            BillingClient.BillingResponseCode.DEVELOPER_ERROR ||
            billingResult.responseCode ==
            BillingClient.BillingResponseCode.ERROR
        // The key combines type and code, so the same code for SUBS and for INAPP is reported
        // separately.
        val key = "query_purchases:$productType:${billingResult.responseCode}"
        // Because of short-circuit evaluation, non-blocking codes are never added to
        // reportedIssueKeys.
        if (isBlocking && reportedIssueKeys.add(key)) {
            Timber.e(BillingResponseException("query purchases ($productType)", billingResult))
        }
    }

    /**
     * Reports products whose status code is 2 or 3 once per product id, across all product types,
     * in a single Timber.e for all newly seen ones.
     */
    private fun reportMissingProducts(
        productType: String,
        unfetched: List<UnfetchedProduct>
    ) {
        // The add runs only after the status check passes, so products with other status codes are
        // never marked as reported.
        val newAlerts =
            unfetched.filter { product ->
                (
                    product.statusCode == 3 ||
                        product.statusCode == 2
                ) &&
                    reportedIssueKeys.add("missing_product:${product.productId}")
            }
        if (newAlerts.isEmpty()) return
        Timber.e(
            IllegalStateException(
                "store products missing | type: $productType, products: ${
                    newAlerts.joinToString {
                        "${it.productId} (status: ${it.statusCode})"
                    }
                }"
            )
        )
    }

    /**
     * The key is the response code alone, so each code sends one analytics event for the life of
     * this object; transient codes stop there, BILLING_UNAVAILABLE becomes a warning, and any
     * other code goes to Timber.e.
     */
    private fun reportSetupFailure(billingResult: BillingResult) {
        if (reportedIssueKeys.add("setup:${billingResult.responseCode}")) {
            AnalyticsManager.trackEvent(
                AnalyticsEvent.StoreBillingSetupFailed(
                    responseCode = billingResult.responseCode,
                    debugMessage = billingResult.debugMessage
                )
            )
            if (billingResult.responseCode in TRANSIENT_RESPONSE_CODES) return
            if (billingResult.responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                // Billing is unavailable on the device: logged as a warning only
                taggedTimber.logW {
                    "setup failed | code: ${billingResult.responseCode}, debug: ${billingResult.debugMessage}"
                }
                return
            }
            Timber.e(BillingResponseException("billing setup", billingResult))
        }
    }

    /**
     * True only when a client exists and the library reports it connected.
     */
    override fun isReady(): Boolean = billingClient?.isReady == true

    /**
     * Outside the Google Play edition it emits a single false and never changes, whatever the
     * subject holds.
     */
    override fun observeReady(): Observable<Boolean> =
        if (isGooglePlayEdition) {
            readySubject.hide().distinctUntilChanged()
        } else {
            Observable.just(false)
        }

    /**
     * Each subscription fires a fresh SUBS query; the subscriber first gets the last list, if any,
     * then the new one when the query answers, or an empty list if the client is not ready.
     */
    override fun checkPurchasedSubscriptions(): Observable<List<String>> =
        purchasedSubsProductIdsSubject
            .hide()
            .doOnSubscribe {
                queryPurchases(BillingClient.ProductType.SUBS)
            }

    /**
     * A missing or not-ready client yields an empty list, not an error; only a non-OK store answer
     * fails the Single.
     */
    override fun getActiveSubscriptionPurchases(): Single<List<Purchase>> =
        Single.create { emitter ->
            val client = billingClient
            if (client == null || !client.isReady) {
                taggedTimber.logD { "L2P | active subs query | client not ready (client null: ${client == null}, isReady: ${client?.isReady})" }
                emitter.onSuccess(emptyList())
                return@create
            }
            val params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build()

            client.queryPurchasesAsync(params) { billingResult, purchases ->
                taggedTimber.logD {
                    "L2P | active subs query | code: ${billingResult.responseCode}, debug: ${billingResult.debugMessage}, " +
                        "count: ${purchases.size}, items: ${purchases.map { "products=${it.products},acked=${it.isAcknowledged},state=${it.purchaseState}" }}"
                }
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    emitter.onSuccess(purchases)
                } else {
                    // tryOnError drops an error that arrives after the subscriber disposed instead
                    // of passing it to the global RxJava error handler.
                    emitter.tryOnError(
                        IllegalStateException(
                            "queryPurchases failed | code: ${billingResult.responseCode}, debug: ${billingResult.debugMessage}"
                        )
                    )
                }
            }
        }

    // Waits until the client is ready, then queries SUBS and INAPP purchases and emits the unacknowledged ones
    override fun getUnacknowledgedPurchases(): Observable<Pair<String, List<Purchase>>> =
        Observable.fromCallable {
            // Evaluated anew on every resubscription, so each retry rechecks readiness.
            billingClient?.isReady == true
        }.flatMap { ready ->
            if (ready) {
                Observable.just(true)
            } else {
                // The error only exists to trigger retryWhen below.
                Observable.error(Throwable())
            }
        }.retryWhen {
            // Each failure waits 5 s and resubscribes from fromCallable, with no retry limit, so a
            // client that is not ready delays the stream but never fails it.
            it.flatMap {
                Observable.timer(
                    5,
                    TimeUnit.SECONDS,
                    schedulersProvider.computation()
                )
            }
        }.flatMap {
            // Both queries are fired once readiness is seen; their results arrive later on the
            // subject, each pair tagged with its product type.
            queryPurchases(BillingClient.ProductType.SUBS)
            queryPurchases(BillingClient.ProductType.INAPP)

            unacknowledgedPurchasesSubject.hide()
        }

    private fun createUnavailableResult(message: String): BillingResult =
        BillingResult
            .newBuilder()
            .setResponseCode(
                BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
            ).setDebugMessage(message)
            .build()

    /**
     * Does nothing when no flow was launched; otherwise it takes the first unacknowledged purchase
     * containing the pending product id, so an already acknowledged purchase never counts as the
     * match.
     */
    private fun processPendingPurchases(purchases: List<Purchase>) {
        val pending = pendingPurchase ?: return
        val purchase =
            purchases.find { p ->
                !p.isAcknowledged && p.products.contains(pending.product.productId)
            }
        // No match yields a NOT_MATCHED error whose debug message holds the number of purchases
        // received.
        if (purchase == null) {
            billingFlowSubject.onNext(
                BillingFlowResult.Error(
                    type = PurchaseErrorType.UNDEFINED,
                    stage = PurchaseFailureStage.NOT_MATCHED,
                    debugMessage = "purchases: ${purchases.size}"
                )
            )
            return
        }

        // Publishes ids from every purchase in the update, not only the matched one, whatever
        // their product type.
        purchasedSubsProductIdsSubject.onNext(
            purchases.flatMap { it.products }.distinct()
        )
        billingFlowSubject.onNext(
            BillingFlowResult.Success(purchase.purchaseToken, pending)
        )
    }

    /**
     * Results go to the subjects, not to the caller; with no ready client, SUBS publishes an empty
     * list and INAPP publishes nothing.
     */
    fun queryPurchases(productType: String) {
        val client = billingClient
        if (client != null && client.isReady) {
            val queryParams =
                QueryPurchasesParams.newBuilder()
                    .setProductType(productType)
                    .build()
            client.queryPurchasesAsync(queryParams) { billingResult, purchases ->
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    reportQueryPurchasesFailure(productType, billingResult)
                }
                if (productType == BillingClient.ProductType.SUBS) {
                    purchasedSubsProductIdsSubject.onNext(
                        purchases.flatMap { it.products }.distinct()
                    )
                }
                unacknowledgedPurchasesSubject.onNext(
                    productType to
                        purchases.filter { !it.isAcknowledged }
                )
            }
        } else if (productType == BillingClient.ProductType.SUBS) {
            purchasedSubsProductIdsSubject.onNext(emptyList())
        }
    }

    /**
     * Emits false before ending the connection; clear() disposes the timers but leaves the
     * composite usable, so a later onCreate and reconnect can add to it again.
     */
    override fun onDestroy() {
        readySubject.onNext(false)
        billingClient?.endConnection()
        reconnectionDisposable.dispose()
        rxSubscriptions.clear()
    }

    /**
     * A lost connection reconnects after the fixed delay and does not count toward the
     * BILLING_UNAVAILABLE limit.
     */
    override fun onBillingServiceDisconnected() {
        readySubject.onNext(false)
        reconnectWithDelay()
    }

    /**
     * Replaces any scheduled reconnect with one that calls onCreate after
     * BILLING_CONNECTION_DELAY_SEC (5 s) on the UI scheduler; backoff only adds counting and the
     * cap, not a longer delay.
     */
    private fun reconnectWithDelay(backoff: Boolean = false) {
        if (backoff) {
            if (billingUnavailableRetriesCount >= MAX_BILLING_UNAVAILABLE_RETRIES) return
            billingUnavailableRetriesCount++
        }
        // Disposed first so two reconnect timers never run at once.
        reconnectionDisposable.dispose()
        val disposable =
            Completable
                .timer(BILLING_CONNECTION_DELAY_SEC, TimeUnit.SECONDS, schedulersProvider.computation())
                .subscribeOn(schedulersProvider.io())
                .observeOn(schedulersProvider.ui())
                .subscribe(
                    ::onCreate,
                    { taggedTimber.e(it) }
                )
        // Kept both in the composite for onDestroy and in reconnectionDisposable, so a successful
        // setup or the next schedule can cancel just this timer.
        disposable.autoDispose(rxSubscriptions)
        reconnectionDisposable = disposable
    }

    private fun getNotStartedErrorSingle(
        stage: PurchaseFailureStage,
        cause: String
    ): Single<BillingFlowResult> =
        Single.just(
            BillingFlowResult.Error(
                type = PurchaseErrorType.UNDEFINED,
                stage = stage,
                debugMessage = cause
            )
        )

    /**
     * Copies the code, sub-response code and debug message of a store result into an Error; no
     * stage is passed, so the Error keeps its default stage.
     */
    private fun BillingResult.toErrorBillingFlowResult(
        errorType: PurchaseErrorType
    ): BillingFlowResult.Error =
        BillingFlowResult.Error(
            type = errorType,
            responseCode = responseCode,
            subResponseCode = onPurchasesUpdatedSubResponseCode,
            debugMessage = debugMessage
        )

    companion object {
        private const val MAX_BILLING_UNAVAILABLE_RETRIES = 3
        private const val QUERY_TIMEOUT_SEC = 5L
        private const val BILLING_CONNECTION_DELAY_SEC = 5L

        // reportSetupFailure only tracks these codes in analytics and logs nothing for them.
        private val TRANSIENT_RESPONSE_CODES =
            setOf(
                BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
                BillingClient.BillingResponseCode.NETWORK_ERROR
            )
    }
}

// Debug log with the tag prefix, only when logs are enabled
private inline fun TaggedTimber.logD(message: () -> String) {
    // The inlined lambda runs only inside this check, so the message is never built while logs are
    // disabled.
    if (StorageGateway.isLogsEnabled()) {
        timber.d("$tagPrefix ${message()}")
    }
}

// Warning log with the tag prefix, only when logs are enabled
private inline fun TaggedTimber.logW(message: () -> String) {
    // Like logD, the message is built only when logs are enabled.
    if (StorageGateway.isLogsEnabled()) {
        timber.w("$tagPrefix ${message()}")
    }
}
