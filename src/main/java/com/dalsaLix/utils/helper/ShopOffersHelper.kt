/*
 * Loads shop offers once through SafeStarsInteractor, keeps them in memory and turns them into
 * Premium and Stars option objects priced in USD minor units. A getter that finds no offers starts
 * a load via requireOffers and returns an empty list. When the load succeeds on the UI scheduler,
 * notifyOffersLoaded broadcasts to every account so callers ask again and get the built, cached
 * list. isLoading and lastFailedAtMs gate requestOffers so only one load runs at a time and
 * failures back off, and invalidate resets all of this state.
 */
package com.dalsaLix.utils.helper

import android.os.SystemClock
import com.dalsaLix.storage.data.utils.extentions.autoDispose
import com.dalsaLix.storage.domain.interactor.safestars.SafeStarsInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.safestars.SafeStarsProduct
import com.dalsaLix.storage.domain.model.safestars.ShopOffer
import com.dalsaLix.storage.domain.storage.AppConfigPreferenceHelper
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.ui.base.mvp.base.BaseView
import io.reactivex.disposables.CompositeDisposable
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.UserConfig
import org.telegram.tgnet.TLRPC
import org.telegram.tgnet.tl.TL_stars

/**
 * Builds Premium and Stars option lists from the shop offers loaded via
 * [SafeStarsInteractor.getOffers]. Built lists are cached until [invalidate].
 */
object ShopOffersHelper : KoinComponent {

    private val appConfigPreference: AppConfigPreferenceHelper by inject()
    private val safeStarsInteractor: SafeStarsInteractor by inject()
    private val schedulersProvider: SchedulersProvider by inject()

    /**
     * Holds the in-flight offers subscription so invalidate can dispose it; clear keeps the
     * container usable for later loads.
     */
    private val subscriptions = CompositeDisposable()

    /**
     * Set before subscribing and reset by either handler or by invalidate, so repeated getter
     * calls start only one load.
     */
    private var isLoading: Boolean = false

    /**
     * Elapsed-realtime timestamp of the last failed load. 0 when none has failed.
     * Requests are held back for 30 s after a failure.
     */
    private var lastFailedAtMs: Long = 0L

    private const val RETRY_BACKOFF_MS = 30_000L

    /**
     * Null means not loaded yet, which makes requireOffers start a load.
     */
    private var offers: List<ShopOffer>? = null

    /**
     * Per-type caches filled by the getters below; each is set only after offers were loaded, and
     * invalidate clears all of them together.
     */
    private var premiumOptions: ArrayList<TLRPC.TL_premiumSubscriptionOption>? = null
    private var premiumGiftCodeOptions: ArrayList<TLRPC.TL_premiumGiftCodeOption>? = null
    private var starsTopupOptions: ArrayList<TL_stars.TL_starsTopupOption>? = null
    private var starsGiftOptions: ArrayList<TL_stars.TL_starsGiftOption>? = null

    /**
     * True only when both the shop preference and bot payment availability hold; prefetch does
     * nothing otherwise, while the getters do not check it.
     */
    @JvmStatic
    val isActive: Boolean
        get() = appConfigPreference.isImeShopEnabled && ForkPremiumHelper.isBotPaymentAvailable()

    @JvmStatic
    fun invalidate() {
        // Disposing drops a pending response, so a load started before invalidate cannot store
        // offers afterwards; isLoading must then be reset or no new request could start.
        subscriptions.clear()
        isLoading = false
        lastFailedAtMs = 0L
        offers = null
        premiumOptions = null
        premiumGiftCodeOptions = null
        starsTopupOptions = null
        starsGiftOptions = null
    }

    @JvmStatic
    fun prefetch() {
        if (!isActive) return
        if (offers != null) return
        requestOffers()
    }

    private fun requestOffers() {
        if (isLoading) return
        // A failure at 100000 ms blocks a call at 120000 ms (20000 < 30000) but lets one at 131000
        // ms through; a zero timestamp skips the check.
        if (lastFailedAtMs != 0L && SystemClock.elapsedRealtime() - lastFailedAtMs < RETRY_BACKOFF_MS) return
        isLoading = true
        // Observed on the UI scheduler, so both handlers change this object's fields on the UI
        // thread.
        safeStarsInteractor.getOffers()
            .observeOn(schedulersProvider.ui())
            .subscribe(
                OffersLoadedHandler(),
                ShopOffersErrorHandler()
            )
            .autoDispose(subscriptions)
    }

    private fun onOffersLoadFailed() {
        isLoading = false
        lastFailedAtMs = SystemClock.elapsedRealtime()
    }

    private fun notifyOffersLoaded() {
        // Posts on every account slot because the offers are not tied to one account.
        for (account in 0 until UserConfig.MAX_ACCOUNT_COUNT) {
            val notificationCenter = NotificationCenter.getInstance(account)
            notificationCenter.postNotificationName(NotificationCenter.starOptionsLoaded)
            notificationCenter.postNotificationName(NotificationCenter.starGiftOptionsLoaded)
            notificationCenter.postNotificationName(NotificationCenter.premiumPromoUpdated)
        }
    }

    @JvmStatic
    fun getPremiumOptions(): ArrayList<TLRPC.TL_premiumSubscriptionOption> {
        premiumOptions?.let { return it }

        val options = premiumOffers()
        // The empty result is not cached, so a call after the load completes builds the real list.
        if (options.isEmpty()) return ArrayList()

        val result = ArrayList<TLRPC.TL_premiumSubscriptionOption>(options.size)
        for (option in options) {
            result.add(
                TLRPC.TL_premiumSubscriptionOption().apply {
                    // premiumOffers already drops offers without months, so every premium offer is
                    // added; offers of 1, 12 and 3 months come out as 12, 3, 1.
                    months = option.months ?: continue
                    currency = "USD"
                    amount = option.priceUsdMinor
                }
            )
        }
        premiumOptions = result
        return result
    }

    @JvmStatic
    fun getPremiumGiftCodeOptions(): ArrayList<TLRPC.TL_premiumGiftCodeOption> {
        premiumGiftCodeOptions?.let { return it }

        val options = premiumOffers()
        if (options.isEmpty()) return ArrayList()

        val result = ArrayList<TLRPC.TL_premiumGiftCodeOption>(options.size)
        for (option in options) {
            result.add(
                TLRPC.TL_premiumGiftCodeOption().apply {
                    months = option.months ?: continue
                    users = 1
                    currency = "USD"
                    amount = option.priceUsdMinor
                }
            )
        }
        premiumGiftCodeOptions = result
        return result
    }

    @JvmStatic
    fun getStarsTopupOptions(): ArrayList<TL_stars.TL_starsTopupOption> {
        starsTopupOptions?.let { return it }

        val options = starsOffers()
        if (options.isEmpty()) return ArrayList()

        val result = ArrayList<TL_stars.TL_starsTopupOption>(options.size)
        for (option in options) {
            result.add(
                TL_stars.TL_starsTopupOption().apply {
                    // Stars offers with no starsAmount are skipped, so the list can be shorter
                    // than the offer count.
                    stars = option.starsAmount ?: continue
                    currency = "USD"
                    amount = option.priceUsdMinor
                    isShopOffer = true
                }
            )
        }
        starsTopupOptions = result
        return result
    }

    @JvmStatic
    fun getStarsGiftOptions(): ArrayList<TL_stars.TL_starsGiftOption> {
        starsGiftOptions?.let { return it }

        val options = starsOffers()
        if (options.isEmpty()) return ArrayList()

        val result = ArrayList<TL_stars.TL_starsGiftOption>(options.size)
        for (option in options) {
            result.add(
                TL_stars.TL_starsGiftOption().apply {
                    stars = option.starsAmount ?: continue
                    currency = "USD"
                    amount = option.priceUsdMinor
                    isShopOffer = true
                }
            )
        }
        starsGiftOptions = result
        return result
    }

    /**
     * Premium options are ordered by months, longest first; starsOffers orders by starsAmount,
     * smallest first.
     */
    private fun premiumOffers(): List<ShopOffer> =
        requireOffers().filter { it.product == SafeStarsProduct.PREMIUM && it.months != null }
            .sortedByDescending { it.months }

    private fun starsOffers(): List<ShopOffer> =
        requireOffers().filter { it.product == SafeStarsProduct.STARS }
            .sortedBy { it.starsAmount }

    /**
     * While offers are null this starts a load, still subject to isLoading and the backoff, and
     * returns an empty list meanwhile.
     */
    private fun requireOffers(): List<ShopOffer> =
        offers ?: run {
            requestOffers()
            emptyList()
        }

    private class ShopOffersErrorHandler(private val viewState: BaseView? = null) :
        (Throwable) -> Unit {
        /**
         * Logs the error, shows a bulletin only when a view was supplied, and records the failure
         * so requests back off.
         */
        override fun invoke(error: Throwable) {
            timberErr(error)
            (viewState)?.showErrorBulletin(error.message.orEmpty())
            onOffersLoadFailed()
        }
    }

    /**
     * Stores the loaded offers and notifies the Stars / Premium UI listeners; an error result
     * counts as a failed load.
     */
    private class OffersLoadedHandler : (Result<List<ShopOffer>>) -> Unit {
        override fun invoke(result: Result<List<ShopOffer>>) {
            // A result with null data is treated like an error: loading stops and the backoff
            // timer starts.
            val offers = result.data ?: return onOffersLoadFailed()
            isLoading = false
            // Success clears the failure timestamp so a later failure starts a fresh backoff.
            lastFailedAtMs = 0L
            ShopOffersHelper.offers = offers
            notifyOffersLoaded()
        }
    }
}
