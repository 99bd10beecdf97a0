/*
 * Loads premium, lite, welcome-offer and gift payment plans from the interactor, adds Play product
 * details to them, and publishes the results through four PublishSubjects. Each load method merges
 * a subject with a stream that starts the request and emits nothing itself, so results reach the
 * caller only through the subject. Parsing turns each SubscriptionPurchaseOption into a
 * PremiumPaymentPlan and caches the store product ids. If the billing client is ready,
 * queryProductDetails then races the Play query against a timeout; either way exactly one handler
 * emits the plans. Purchase verification sends subscription tokens and gift tokens to the
 * interactor and maps the reply to a PurchaseResult.
 */
package com.dalsaLix.billing.data.manager

import android.os.Build
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.dalsaLix.billing.AppBillingClient
import com.dalsaLix.billing.domain.interactor.PremiumInteractor
import com.dalsaLix.billing.domain.manager.BaseBillingManager
import com.dalsaLix.billing.domain.model.BillingProduct
import com.dalsaLix.billing.domain.model.PurchaseData
import com.dalsaLix.billing.domain.model.PurchaseErrorType
import com.dalsaLix.billing.domain.model.PurchaseFailureStage
import com.dalsaLix.billing.domain.model.PurchaseResult
import com.dalsaLix.billing.domain.model.premium.PremiumPaymentPlan
import com.dalsaLix.billing.domain.model.premium.RemoteProductData
import com.dalsaLix.billing.domain.model.premium.SubscriptionPurchaseOption
import com.dalsaLix.billing.domain.model.premium.error.StoreOfferNotFoundException
import com.dalsaLix.storage.data.network.model.error.ErrorModel
import com.dalsaLix.storage.data.utils.extentions.getFullMonths
import com.dalsaLix.storage.data.utils.extentions.isZero
import com.dalsaLix.storage.data.utils.extentions.orZero
import com.dalsaLix.storage.data.utils.extentions.parsePeriod
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxkotlin.Observables
import io.reactivex.subjects.PublishSubject
import java.time.Period
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.pow
import timber.log.Timber

/**
 * Billing manager for premium plans and gifts; the BaseBillingManager constructor receives the
 * billing client and schedulers, and the interactor and preferences stay private here.
 */
class PremiumBillingManager(
    appBillingClient: AppBillingClient,
    schedulersProvider: SchedulersProvider,
    private val premiumInteractor: PremiumInteractor,
    private val preferenceHelper: PreferenceHelper
) : BaseBillingManager(appBillingClient, schedulersProvider) {

    companion object {
        /**
         * Product type string that queryProductDetails and emitPlansWithoutStoreProducts compare
         * against to choose the gift branch instead of BillingClient.ProductType.SUBS.
         */
        private const val INAPP = "inapp"
    }

    override val tag: String = "Premium Billing"

    /**
     * The four subjects are PublishSubjects and keep no last value, so a result emitted before a
     * caller subscribes is lost; each load method therefore lists its subject first in the merge,
     * ahead of the stream that triggers the request.
     */
    private val subsSubject = PublishSubject.create<Result<List<PremiumPaymentPlan>>>()
    private val liteSubsSubject = PublishSubject.create<Result<List<PremiumPaymentPlan>>>()
    private val welcomeOfferSubject = PublishSubject.create<Result<PremiumPaymentPlan>>()
    private val giftsSubject = PublishSubject.create<Result<List<PremiumPaymentPlan>>>()

    /**
     * Emits one welcome/subscriptions pair. The second merged source fetches the options and
     * parses them, and it is reduced to an empty stream. The first source waits on the two
     * subjects until both hold non-loading results.
     */
    fun loadWelcomeOfferData() = Observable.merge(
        Observables.combineLatest(
            welcomeOfferSubject.hide(),
            subsSubject.hide()
        ) { welcomeOfferResult, subscriptionsResult ->
            taggedTimber.d(
                "load welcome offer data subjects |" +
                        "\nwelcomeOfferResult: $welcomeOfferResult" +
                        ";\nsubscriptionsResult: $subscriptionsResult"
            )
            // combineLatest emits only after both subjects have produced a value. The welcome
            // subject receives a value only when a welcome option was passed to parsing or an
            // error was pushed.
            welcomeOfferResult to subscriptionsResult
        }.skipWhile {
            // The first pair where neither result is loading passes; firstOrError then completes
            // this branch, so later subject emissions are ignored here.
            it.first.isLoading() || it.second.isLoading()
        }.firstOrError().toObservable(),
        Observables.combineLatest(
            premiumInteractor.getPurchaseOptions(),
            premiumInteractor.welcomePurchaseOption
        ) { optionsResult, welcomeOptionResult ->
            optionsResult to welcomeOptionResult
        }.skipWhile {
            // Parsing starts only once both interactor streams report a non-loading state.
            it.first.isLoading() || it.second.isLoading()
        }.flatMap({ (optionsResult, welcomeOptionResult) ->
            val hasOptions = optionsResult is Result.Success
            if (optionsResult is Result.Success) {
                taggedTimber.d("preloadAllOptions optionsResult success")
            } else if (optionsResult is Result.Error) {
                taggedTimber.d("preloadAllOptions optionsResult error")
                // Only the premium subject gets this error; the lite subject is fed only by
                // parsing or by the doOnError block below.
                subsSubject.onNext(Result.error(optionsResult.error))
            }

            val hasWelcomeOption = welcomeOptionResult is Result.Success
            if (welcomeOptionResult is Result.Success) {
                taggedTimber.d("preloadAllOptions welcomeOptionResult success")
            } else if (welcomeOptionResult is Result.Error) {
                taggedTimber.d("preloadAllOptions welcomeOptionResult error")
                // The error is forwarded so the pair above can complete even when the welcome
                // option itself failed.
                welcomeOfferSubject.onNext(Result.error(welcomeOptionResult.error))
            }

            // If at least one of the two succeeded, parsing waits up to five seconds for the
            // billing client. It runs on either outcome, and readiness decides whether Play
            // details are queried.
            if (hasOptions || hasWelcomeOption) {
                awaitBillingReady().doOnNext {
                    parseSubscriptionsResult(
                        optionsResult.data?.premium.orEmpty(),
                        optionsResult.data?.lite.orEmpty(),
                        welcomeOptionResult.data
                    )
                }
            } else {
                // Neither input succeeded and both errors were already pushed, so nothing is
                // parsed.
                Observable.just(false)
            }
        }, 1).doOnError {
            // An upstream error sends the same ErrorModel to all three subjects before it travels
            // on. The pair branch can therefore still emit before the merged stream ends with the
            // error.
            taggedTimber.e(it)
            val error = ErrorModel().copy(throwable = it)
            subsSubject.onNext(Result.error(error))
            liteSubsSubject.onNext(Result.error(error))
            welcomeOfferSubject.onNext(Result.error(error))
        }.flatMap {
            // The trigger branch contributes no items; its only output is the side effects on the
            // subjects.
            Observable.empty<Pair<Result<PremiumPaymentPlan>, Result<List<PremiumPaymentPlan>>>>()
        }
    ).subscribeOn(schedulersProvider.io())

    /**
     * Requests options once at subscription. A third source skips the first value of observeReady,
     * then requests again on the first later true, so plans parsed while the client was not ready
     * are emitted again with Play details.
     */
    fun loadSubscriptions() = Observable.merge(
        subsSubject.hide(),
        requestSubscriptionOptions(),
        appBillingClient.observeReady()
            .skip(1)
            .filter { ready -> ready }
            .take(1)
            .switchMap { requestSubscriptionOptions() }
    ).subscribeOn(schedulersProvider.io())

    /**
     * Starts no request of its own; values arrive only when loadSubscriptions or
     * loadWelcomeOfferData parses or fails.
     */
    fun loadLiteSubscriptions() = liteSubsSubject.hide()
            .subscribeOn(schedulersProvider.io())

    /**
     * Unlike the welcome path, nothing waits for the billing client here, so readiness at parse
     * time alone decides whether gifts get Play details.
     */
    fun loadGifts() = Observable.merge(
        giftsSubject.hide(),
        premiumInteractor.getPurchaseOptions()
            .doOnNext { optionsResult ->
                if (optionsResult is Result.Success) {
                    // Gift plans are built from the premium option list, using each offer's gift
                    // entry.
                    parseGiftsResult(optionsResult.data.premium)
                } else if (optionsResult is Result.Error) {
                    giftsSubject.onNext(Result.error(optionsResult.error))
                }
            }.doOnError {
                taggedTimber.e(it)
                giftsSubject.onNext(Result.error(ErrorModel().copy(throwable = it)))
            }.flatMap { Observable.empty<Result<List<PremiumPaymentPlan>>>() }
    ).subscribeOn(schedulersProvider.io())

    /**
     * Resolves the purchase token of an active subscription whose product list
     * does NOT contain [newProductId].
     *
     * When no such purchase exists or the query fails, the empty string is returned.
     */
    fun getOldSubscriptionPurchaseToken(newProductId: String): Single<String> =
        appBillingClient.getActiveSubscriptionPurchases()
            .map { purchases ->
                taggedTimber.d(
                    "L2P | old subscription resolve | input | new productId: $newProductId, purchases count: ${purchases.size}, items: ${purchases.map { p -> "products=${p.products},acked=${p.isAcknowledged},state=${p.purchaseState},tokenTail=${p.purchaseToken.takeLast(8)}" }}"
                )
                // Picks the first match in list order. For example, with purchases [A with
                // products [new], B with products [old]], B's token is returned.
                purchases
                    .firstOrNull { purchase ->
                        // A purchase that holds products other than the new one is the previous subscription
                        purchase.products.isNotEmpty() &&
                                purchase.products.none { it == newProductId }
                    }
                    ?.purchaseToken
                    .orEmpty()
                    .also {
                        // Only the last eight characters of the token are logged.
                        taggedTimber.d(
                            "L2P | old subscription resolve | output | resolved: ${it.isNotEmpty()}, tokenTail: ${it.takeLast(8)}"
                        )
                    }
            }
            .onErrorReturn { e ->
                Timber.e(e, "L2P | old subscription resolve failed, falling back to empty token")
                ""
            }
            .subscribeOn(schedulersProvider.io())

    /**
     * Returns the ids that parseSubscriptionsResult stores whenever it finds at least one store
     * product.
     */
    override fun getCachedProductIds(): List<String> = preferenceHelper.premiumProductIds

    /**
     * Subscriptions go through the base class's submitPurchaseToken wrapper around sendPurchase;
     * gifts call sendGift directly. Both replies then share the same result mapping.
     */
    override fun getPurchaseVerificationObservable(
        purchaseData: PurchaseData,
        purchaseToken: String
    ): Observable<PurchaseResult> = when (purchaseData) {
        is PurchaseData.Subscription -> submitPurchaseToken(purchaseToken) {
            premiumInteractor.sendPurchase(
                purchaseToken = purchaseToken,
                productId = purchaseData.product.productId
            )
        }
        is PurchaseData.OneTimePurchase -> premiumInteractor.sendGift(
            recipientId = purchaseData.recipientUserId,
            purchaseToken = purchaseToken,
            productId = purchaseData.product.productId
        )
    }.flatMap { result ->
        when (result) {
            is Result.Success -> {
                // A false payload is only logged, the purchase is still reported as successful
                if (result.data == false) {
                    Timber.e(
                        IllegalStateException(
                            "submitGift returned success=false | productId: ${purchaseData.product.productId}"
                        )
                    )
                }
                // Any success result, whatever its payload, becomes PurchaseResult.Success.
                Observable.just(PurchaseResult.Success)
            }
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

    /**
     * Emits exactly one Boolean. It emits true on the first ready signal, and false after five
     * seconds without one, on an error, or when observeReady completes without a true.
     */
    private fun awaitBillingReady(): Observable<Boolean> = appBillingClient.observeReady()
        .filter { ready -> ready }
        .take(1)
        .timeout(5, TimeUnit.SECONDS, schedulersProvider.computation())
        .onErrorReturnItem(false)
        .switchIfEmpty(Observable.just(false))
        .observeOn(schedulersProvider.io())
        .doOnNext { ready ->
            taggedTimber.d("billing client awaited | is ready: $ready")
        }

    /**
     * Parses without a welcome option and emits no items itself. A failure is pushed to both the
     * premium and the lite subject.
     */
    private fun requestSubscriptionOptions(): Observable<Result<List<PremiumPaymentPlan>>> =
        premiumInteractor.getPurchaseOptions()
            .doOnNext { optionsResult ->
                if (optionsResult is Result.Success) {
                    parseSubscriptionsResult(
                        optionsResult.data.premium, optionsResult.data.lite, null
                    )
                } else if (optionsResult is Result.Error) {
                    subsSubject.onNext(Result.error(optionsResult.error))
                    liteSubsSubject.onNext(Result.error(optionsResult.error))
                }
            }.doOnError {
                taggedTimber.e(it)
                subsSubject.onNext(Result.error(ErrorModel().copy(throwable = it)))
                liteSubsSubject.onNext(Result.error(ErrorModel().copy(throwable = it)))
            }.flatMap { Observable.empty() }

    /**
     * Builds plans for all three inputs and caches their store ids. It then either queries Play
     * details or publishes the plans directly.
     */
    private fun parseSubscriptionsResult(
        premium: List<SubscriptionPurchaseOption>,
        lite: List<SubscriptionPurchaseOption>,
        welcome: SubscriptionPurchaseOption?
    ) {
        // Readiness is read once, so store products are either built for every plan or for none.
        val isClientReady = appBillingClient.isReady
        taggedTimber.d(
            "subs parsing | premium count: ${premium.size}" +
                    ", lite count: ${lite.size}" +
                    ", has welcome: ${welcome != null}"
        )
        val premiumPlans = premium.mapSubscriptionPaymentPlans(isClientReady)
        val litePlans = lite.mapSubscriptionPaymentPlans(isClientReady)
        // A one-element list reuses the same mapping, so the welcome plan is built exactly like
        // the others.
        val welcomePaymentPlan = welcome?.let { option ->
            listOf(option)
                .mapSubscriptionPaymentPlans(isClientReady)
                .firstOrNull()
        }
        (listOfNotNull(welcomePaymentPlan) + premiumPlans + litePlans).mapNotNull {
            // When the client is not ready, every storeProduct is null, the id list is empty, and
            // the cached ids stay unchanged.
            it.storeProduct?.productId
        }.distinct().takeIf { it.isNotEmpty() }?.let {
            // Duplicates are removed, so a product shared by premium and lite plans with different
            // base plans is stored once.
            preferenceHelper.setPremiumProductIds(it)
        }
        taggedTimber.d(
            "subs parsing | client is ready: $isClientReady" +
                    ", has parsed welcome: ${welcomePaymentPlan != null}"
        )
        // Without a ready BillingClient the plans are emitted without Play product details.
        if (isClientReady) {
            // The welcome plan is passed so that the same single query also resolves its offer.
            queryProductDetails(
                BillingClient.ProductType.SUBS, premiumPlans, litePlans, welcomePaymentPlan
            )
        } else {
            // The plans go out with storeProduct null and only bot products filled in.
            subsSubject.onNext(Result.success(premiumPlans))
            liteSubsSubject.onNext(Result.success(litePlans))
            // The welcome subject is fed only when a welcome option was given; with a null input
            // it receives nothing here.
            welcome?.let {
                welcomeOfferSubject.onNext(
                    welcomePaymentPlan?.let { Result.success(it) }
                        ?: Result.error(ErrorModel().copy(throwable = null))
                )
            }
        }
    }

    /**
     * Maps gift options to one-time purchase plans. Offers without a gift entry are dropped before
     * the store and bot products are picked.
     */
    private fun parseGiftsResult(
        products: List<SubscriptionPurchaseOption>
    ) {
        val isClientReady = appBillingClient.isReady
        val paymentPlans = products.map { gift ->
            PremiumPaymentPlan(
                duration = gift.duration,
                monthsCount = TimeUnit.DAYS.getFullMonths(gift.days),
                storeProduct = if (isClientReady) {
                    gift.offers.mapNotNull { it.gift }.getStoreGiftProduct()
                } else {
                    null
                },
                botProduct = gift.offers.mapNotNull { it.gift }.getBotProduct()
            )
        }
        // Without a ready client the plans are published at once with no store product.
        if (isClientReady.not()) {
            giftsSubject.onNext(Result.success(paymentPlans))
        } else {
            queryProductDetails(INAPP, paymentPlans)
        }
    }

    /**
     * Queries Play once for the store ids of all given plans. The response or a timeout then
     * decides what each subject receives.
     */
    private fun queryProductDetails(
        type: String,
        premium: List<PremiumPaymentPlan>,
        lite: List<PremiumPaymentPlan> = emptyList(),
        welcome: PremiumPaymentPlan? = null
    ) {
        // The same union feeds the id list; for gifts, the premium argument holds the gift plans
        // and the other two are empty.
        val plans = premium + lite + listOfNotNull(welcome)
        val productDetailParams = plans.mapNotNull { premiumPlan ->
            premiumPlan.storeProduct?.productId
        }.distinct()

        // With no store ids there is nothing to query, so the plans are emitted straight away with
        // store products cleared.
        if (productDetailParams.isEmpty()) {
            taggedTimber.d("query product details | type: $type, skipped: no store products")
            emitPlansWithoutStoreProducts(type, premium, lite, welcome)
            return
        }

        // Whichever comes first, the query response or the timeout, handles the result.
        val isResponseHandled = AtomicBoolean(false)
        // The timeout path receives the same flag and falls back to the plans without store
        // products.
        val timeoutDisposable = startProductDetailsTimeout(isResponseHandled) {
            emitPlansWithoutStoreProducts(type, premium, lite, welcome)
        }

        taggedTimber.d("query product details | type: $type, product ids: $productDetailParams")
        appBillingClient.queryProductDetails(
            productDetailParams,
            type
        ) { billingResult, productDetailsList ->
            if (!isResponseHandled.compareAndSet(false, true)) {
                taggedTimber.d("query product details | type: $type, late response ignored")
                return@queryProductDetails
            }
            // Disposing stops the timeout from firing after this response has won.
            timeoutDisposable.dispose()
            taggedTimber.d(
                "query product details |" +
                        "\nresult: ${billingResult.responseCode} ${billingResult.debugMessage}" +
                        ";\nproduct details list: $productDetailsList"
            )

            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // The welcome result is emitted before the premium and lite lists, which matters
                // for the pair built in loadWelcomeOfferData.
                if (type == BillingClient.ProductType.SUBS) {
                    welcome?.let { onWelcomeOfferQuerySuccess(productDetailsList, it) }
                    onSubscriptionsQuerySuccess(productDetailsList, premium, lite)
                } else if (type == INAPP) {
                    // For gifts the premium argument carries the gift plans.
                    onGiftsQuerySuccess(productDetailsList, premium)
                }
            } else {
                // Any response code other than OK falls back to the same plans without store
                // products.
                emitPlansWithoutStoreProducts(type, premium, lite, welcome)
            }
        }
    }

    /**
     * Emit plans with null storeProducts — used when BillingClient can't resolve products
     * (no store products, billingResult failure or query timeout).
     */
    private fun emitPlansWithoutStoreProducts(
        type: String,
        premium: List<PremiumPaymentPlan>,
        lite: List<PremiumPaymentPlan>,
        welcome: PremiumPaymentPlan?
    ) {
        // A type other than the two handled here emits nothing.
        when (type) {
            BillingClient.ProductType.SUBS -> {
                welcome?.let { welcomeOfferSubject.onNext(Result.success(it.copy(storeProduct = null))) }
                subsSubject.onNext(Result.success(premium.clearStoreProducts()))
                liteSubsSubject.onNext(Result.success(lite.clearStoreProducts()))
            }
            INAPP -> {
                giftsSubject.onNext(Result.success(premium.clearStoreProducts()))
            }
        }
    }

    /**
     * The premium and lite lists are each matched against the full details list, so a product
     * shared by both is filled in for each list.
     */
    private fun onSubscriptionsQuerySuccess(
        productDetailsList: List<ProductDetails>,
        premium: List<PremiumPaymentPlan>,
        lite: List<PremiumPaymentPlan>
    ) {
        subsSubject.onNext(
            Result.success(matchProductDetailsToPlans(productDetailsList, premium))
        )
        liteSubsSubject.onNext(
            Result.success(matchProductDetailsToPlans(productDetailsList, lite))
        )
    }

    private fun onWelcomeOfferQuerySuccess(
        productDetailsList: List<ProductDetails>,
        welcomePlan: PremiumPaymentPlan
    ) {
        // Without a subscription store product, no offer matches the filter and the not-found
        // error below is emitted.
        val welcomeStoreProduct = welcomePlan.storeProduct as? BillingProduct.Store.Subscription
        val fullOfferWelcomeProduct =
            productDetailsList.flatMap { productDetails ->
                productDetails.subscriptionOfferDetails.orEmpty()
                    .filter { details ->
                        details.offerId == welcomeStoreProduct?.offerId &&
                                details.basePlanId == welcomeStoreProduct?.basePlanId
                    }
                    .map { offerDetails: ProductDetails.SubscriptionOfferDetails ->
                        // A zero-priced phase is the free trial, any other phase carries the price.
                        var paidPricingPhase: ProductDetails.PricingPhase? = null
                        // If several phases of one kind exist, the last one wins. For example,
                        // phases [free for 7 days, 4.99] give trial = first and paid = second.
                        var trialPricingPhase: ProductDetails.PricingPhase? = null
                        for (pricingPhase in offerDetails.pricingPhases.pricingPhaseList) {
                            if (pricingPhase.priceAmountMicros.isZero()) {
                                trialPricingPhase = pricingPhase
                            } else {
                                paidPricingPhase = pricingPhase
                            }
                        }
                        // Price and currency come from the paid phase; they fall back to zero and
                        // empty when every phase is free.
                        val fullWelcomeStoreProduct = welcomeStoreProduct?.copy(
                            priceMicro = paidPricingPhase?.priceAmountMicros.orZero(),
                            currency = paidPricingPhase?.priceCurrencyCode.orEmpty(),
                            offerToken = offerDetails.offerToken,
                            productDetails = productDetails,
                            trialDaysCount = try {
                                // Period.days returns only the days field: "P7D" gives 7, "P1W"
                                // parses to 7 days, and "P1M" gives 0. Older APIs use the third
                                // component of parsePeriod.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    Period.parse(trialPricingPhase?.billingPeriod ?: "").days
                                } else {
                                    (trialPricingPhase?.billingPeriod ?: "")
                                        .parsePeriod().third.toInt()
                                }
                            } catch (e: Exception) {
                                // Any parse failure, for example an empty period when there is no
                                // trial phase, logs and counts as zero trial days.
                                taggedTimber.e(e)
                                0
                            }
                        )
                        welcomePlan.copy(
                            storeProduct = fullWelcomeStoreProduct
                        )
                    }
            }.firstOrNull()
        taggedTimber.d(
            "welcome query success |\nwelcomeProduct: $welcomeStoreProduct" +
                    ";\nmapping: ${
                        productDetailsList.flatMap { it.subscriptionOfferDetails.orEmpty() }
                    }" +
                    ";\nfullWelcomePaymentPlan: $fullOfferWelcomeProduct"
        )
        // If no offer matched the plan's offer and base plan ids, the welcome subject receives
        // StoreOfferNotFoundException.
        welcomeOfferSubject.onNext(
            fullOfferWelcomeProduct?.let { Result.success(it) }
                ?: Result.error(ErrorModel().copy(
                    throwable = StoreOfferNotFoundException()
                ))
        )
    }

    private fun onGiftsQuerySuccess(
        productDetailsList: List<ProductDetails>,
        gifts: List<PremiumPaymentPlan>
    ) {
        // Output follows the order of productDetailsList. Details without a one-time offer or a
        // matching plan are dropped, and a plan whose store product is not a one-time purchase
        // keeps a null storeProduct.
        val fullGifts = productDetailsList.mapNotNull { details ->
            details.oneTimePurchaseOfferDetails?.let { offerDetails ->
                gifts.firstOrNull { plan ->
                    plan.storeProduct?.productId == details.productId
                }?.let { giftPlan ->
                    giftPlan.copy(
                        storeProduct = (giftPlan.storeProduct as? BillingProduct.Store.OneTimePurchase)
                            ?.copy(
                                priceMicro = offerDetails.priceAmountMicros,
                                currency = offerDetails.priceCurrencyCode,
                                offerToken = offerDetails.offerToken.orEmpty(),
                                productDetails = details
                            )
                    )
                }
            }
        }
        // Gift plans that Play did not return are left out of the success list.
        giftsSubject.onNext(Result.success(fullGifts))
    }

    /**
     * For each matching product, offer and pricing phase, emits a copy of the first plan with the
     * same product id and base plan id. For example, product p, base plan m, a base offer with one
     * phase and a trial offer with two phases give three plans.
     */
    private fun matchProductDetailsToPlans(
        productDetailsList: List<ProductDetails>,
        plans: List<PremiumPaymentPlan>
    ) = if (plans.isEmpty()) {
        // With no plans there is nothing to match, so the details are not scanned.
        emptyList()
    } else {
        // Only plans with a subscription store product take part, so the details list is reduced
        // to their product ids first.
        val productIds = plans.mapNotNull {
            (it.storeProduct as? BillingProduct.Store.Subscription)?.productId
        }.toSet()
        productDetailsList.filter { it.productId in productIds }.flatMap { details ->
            (details.subscriptionOfferDetails ?: emptyList())
                .flatMap { offerDetails ->
                    offerDetails.pricingPhases.pricingPhaseList.mapNotNull { pricingPhase ->
                        plans.firstOrNull { plan ->
                            plan.storeProduct?.let { storeProduct ->
                                storeProduct as? BillingProduct.Store.Subscription
                            }?.let { storeProduct ->
                                storeProduct.productId == details.productId
                                        && storeProduct.basePlanId == offerDetails.basePlanId
                            } ?: false
                        }?.let { plan ->
                            plan.copy(
                                storeProduct = (plan.storeProduct as BillingProduct.Store.Subscription).copy(
                                    priceMicro = pricingPhase.priceAmountMicros,
                                    currency = pricingPhase.priceCurrencyCode,
                                    offerToken = offerDetails.offerToken,
                                    productDetails = details
                                )
                            )
                        }
                    }
                }
        }
    }

    /**
     * Keeps duration, months and bot product; only the Play-side product is removed.
     */
    private fun List<PremiumPaymentPlan>.clearStoreProducts() = map { paymentPlan ->
        paymentPlan.copy(storeProduct = null)
    }

    /**
     * The store product is built only when the client is ready; the bot product is always built
     * from the same offers.
     */
    private fun List<SubscriptionPurchaseOption>.mapSubscriptionPaymentPlans(
        isClientReady: Boolean
    ) = map { subscription ->
        PremiumPaymentPlan(
            duration = subscription.duration,
            monthsCount = TimeUnit.DAYS.getFullMonths(subscription.days),
            storeProduct = if (isClientReady) {
                subscription.offers.map { it.subscription }.getStoreSubscriptionProduct()
            } else {
                null
            },
            botProduct = subscription.offers.map { it.subscription }.getBotProduct()
        )
    }

    /**
     * Uses the first store entry among the offers and turns a null offerId into an empty string.
     */
    private fun List<RemoteProductData>.getStoreSubscriptionProduct() =
        filterIsInstance<RemoteProductData.Store>().firstOrNull()?.let { data ->
            BillingProduct.Store.Subscription(
                productId = data.productId,
                offerId = data.offerId.orEmpty(),
                basePlanId = data.basePlanId
            )
        }

    /**
     * Keeps only the product id; price and offer token are added later from the Play details.
     */
    private fun List<RemoteProductData>.getStoreGiftProduct() =
        filterIsInstance<RemoteProductData.Store>().firstOrNull()?.let { data ->
            BillingProduct.Store.OneTimePurchase(productId = data.productId)
        }

    /**
     * Converts the decimal price string to micros, for example "4.99" to 4990000 after rounding.
     * An unparsable price gives 0, and missing trial days become -1.
     */
    private fun List<RemoteProductData>.getBotProduct() =
        filterIsInstance<RemoteProductData.Bot>().firstOrNull()?.let { data ->
            BillingProduct.Bot(
                priceMicro = Math.round(data.price.toDoubleOrNull().orZero() * 10.0.pow(6)),
                currency = data.currency,
                username = data.bot,
                command = data.command,
                trialDaysCount = data.trialDays ?: -1
            )
        }
}
