/*
 * Decides which single banner the dialogs screen shows and handles clicks, dismissals, views and
 * expiry of that banner. checkAllBanners picks the banner in priority order: connection hint, then
 * app rating, then whatever DialogsBannerManager resolves, with an optional immediate ads lookup
 * running alongside. currentBanner is the shared record of what is on screen, and every show or
 * hide goes through it. Pending lookups are disposed whenever a user action or a higher-priority
 * banner takes over, so a late result cannot replace it. An ads banner gets one expiry timer,
 * started when the view reports it shown and cancelled when the banner is clicked, dismissed,
 * hidden or replaced by a different ad.
 */
package com.dalsaLix.ui.dialogs

import com.dalsaLix.manager.ads.AdsManager
import com.dalsaLix.manager.ads.own.OwnAdClickActionError
import com.dalsaLix.manager.ads.redirect.AdRedirectManager
import com.dalsaLix.manager.ads.redirect.withMsElapsed
import com.dalsaLix.manager.dialogs.DialogsBannerManager
import com.dalsaLix.model.dialogs.BannerClickMode
import com.dalsaLix.model.dialogs.DialogsBanner
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.ui.base.mvp.base.BasePresenter
import com.dalsaLix.utils.helper.ConnectionHintHelper
import com.dalsaLix.utils.helper.daily_checkin.DailyCheckInHelper
import com.dalsaLix.utils.helper.ForkPremiumHelper
import com.dalsaLix.utils.helper.rating.AppRatingHelper
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import moxy.InjectViewState
import org.telegram.messenger.FileLog
import timber.log.Timber

@InjectViewState
class DialogsPresenter(
    private val adRedirectManager: AdRedirectManager,
    private val dialogsBannerManager: DialogsBannerManager,
    private val schedulersProvider: SchedulersProvider,
) : BasePresenter<DialogsView>() {

    /**
     * Banner the presenter treats as on screen, or null for none. Click, dismiss and seen events
     * are ignored for any banner not equal to this one, so stale view events are dropped.
     */
    var currentBanner: DialogsBanner? = null
        private set

    private var bannerDisposable: Disposable? = null
    private var adsBannerTtlDisposable: Disposable? = null
    /**
     * Time of the last accepted ads click. It is updated only when a click passes the interval
     * check.
     */
    private var lastAdsBannerClickTime: Long = 0L
    private var immediateAdsBannerDisposable: Disposable? = null

    private val querySubject = PublishSubject.create<String>()

    /**
     * isHandled is true only when the error is an OwnAdClickActionError with a fallbackAction that
     * runs without throwing. A null error, another error type or a throwing fallback all end with
     * the view opening fallbackUrl.
     */
    fun onAdClickActionFailed(error: Throwable?, fallbackUrl: String) {
        if (StorageGateway.isLogsEnabled()) {
            Timber.e(error, "Ads banner auto action failed")
        }
        // The source-aware fallback takes precedence; the plain URL is opened only if it is absent or fails
        val isHandled = (error as? OwnAdClickActionError)?.fallbackAction?.let { fallbackAction ->
            runCatching { fallbackAction.invoke() }
                .onFailure {
                    if (StorageGateway.isLogsEnabled()) {
                        Timber.e(it, "Ads banner source-aware fallback failed")
                    }
                }
                .isSuccess
        } ?: false
        if (!isHandled) {
            viewState.openAdFallbackUrl(fallbackUrl)
        }
    }

    /**
     * Disposing both pending lookups first means a result from an earlier call can never overwrite
     * the banner chosen by this one.
     */
    fun checkAllBanners(
        shouldShowAdsBannerImmediately: Boolean = false,
        isAppRatingDue: Boolean = false,
        isPromoTrigger: Boolean = false,
    ) {
        bannerDisposable?.dispose()
        immediateAdsBannerDisposable?.dispose()

        when {
            ConnectionHintHelper.cardState != ConnectionHintHelper.CardState.HIDDEN -> {
                showResolvedBanner(DialogsBanner.ConnectionHint)
                return
            }
            // An app review banner that is already shown is not shown again, which avoids a
            // repeated showBanner call on the view.
            AppRatingHelper.isBannerActive() -> {
                if (currentBanner !is DialogsBanner.AppReview) {
                    showResolvedBanner(DialogsBanner.AppReview)
                }
                return
            }
            // The rating banner is no longer active, so it is hidden and the check falls through
            // to the other banners.
            currentBanner is DialogsBanner.AppReview -> {
                hideResolvedBanner()
            }
        }

        // The rating banner is due but not yet active, so nothing else is shown that could take
        // its place.
        if (isAppRatingDue) {
            return
        }

        // This lookup runs alongside getActiveBanner below. Both write through showResolvedBanner,
        // so the result that arrives last is the one on screen.
        if (shouldShowAdsBannerImmediately) {
            immediateAdsBannerDisposable = dialogsBannerManager
                .getAdsBannerForImmediateDisplay()
                .observeOn(schedulersProvider.ui())
                .subscribe(
                    { banner ->
                        banner.ifPresent {
                            showResolvedBanner(it)
                        }
                    },
                    { error ->
                        timberErr(error)
                    }
                )
                .also { it.autoDispose() }
        }

        // An empty result hides the banner, except when an ads banner is showing and there is no
        // subscription. For example, a user without a subscription who is shown an ads banner
        // keeps it when the manager returns nothing.
        bannerDisposable = dialogsBannerManager.getActiveBanner(isPromoTrigger)
            .observeOn(schedulersProvider.ui())
            .subscribe(
                { banner ->
                    if (banner.isPresent) {
                        showResolvedBanner(banner.get())
                    } else if (currentBanner !is DialogsBanner.Ads ||
                        ForkPremiumHelper.hasAnySubscription()
                    ) {
                        // Users without a subscription keep the current ads banner
                        hideResolvedBanner()
                    }
                },
                { error ->
                    timberErr(error)
                }
            )
            .also { it.autoDispose() }
    }

    /**
     * A connection hint outranks the rating banner. Pending lookups are cancelled so their results
     * do not replace the review banner.
     */
    fun showAppRatingBanner() {
        if (currentBanner is DialogsBanner.ConnectionHint) return
        bannerDisposable?.dispose()
        immediateAdsBannerDisposable?.dispose()
        showResolvedBanner(DialogsBanner.AppReview)
    }

    fun hideAppRatingBanner() {
        if (currentBanner is DialogsBanner.AppReview) {
            hideResolvedBanner()
        }
    }

    fun onBannerClicked(banner: DialogsBanner, clickMode: BannerClickMode) {
        if (banner != currentBanner) return

        val isAdsBanner = banner is DialogsBanner.Ads
        if (isAdsBanner) {
            val now = now()
            // With the 500 ms limit, clicks at 1000 and 1300 keep only the first, because 300 <
            // 500. A further click at 1600 passes, since it is compared with 1000, the last
            // accepted click.
            if (now - lastAdsBannerClickTime < MINIMAL_TIME_BETWEEN_BANNER_AND_ACTION) {
                return
            }
            lastAdsBannerClickTime = now
        }

        // A lookup that resolves after the click would otherwise show a banner again.
        bannerDisposable?.dispose()
        immediateAdsBannerDisposable?.dispose()
        if (isAdsBanner) cancelAdsBannerExpiry()

        dialogsBannerManager.markBannerClicked(banner)

        // In any other mode the banner stays on screen and stays current while its action runs.
        if (clickMode == BannerClickMode.HIDE_BEFORE_ACTION) {
            currentBanner = null
            viewState.hideBanner()
        }

        if (isAdsBanner) {
            handleAdsBannerClick(banner as DialogsBanner.Ads)
        } else {
            viewState.executeBannerAction(banner)
        }
    }

    /**
     * The analytics event is sent only when a daily status is available. The silent dismissal is
     * applied either way.
     */
    fun onBannerDismissed(banner: DialogsBanner, isLater: Boolean = false) {
        if (banner != currentBanner) return

        bannerDisposable?.dispose()
        immediateAdsBannerDisposable?.dispose()
        if (banner is DialogsBanner.Ads) {
            cancelAdsBannerExpiry()
        }

        if (banner is DialogsBanner.DailyCheckIn) {
            DailyCheckInHelper.currentStatus?.dailyCheckInStatus?.let { status ->
                AnalyticsManager.trackEvent(
                    AnalyticsEvent.DailyBannerClosed(
                        DailyCheckInHelper.getBannerClosedAnalyticsType(status)
                    )
                )
            }
            DailyCheckInHelper.applySilentDismissal()
        }

        currentBanner = null
        dialogsBannerManager.markBannerDismissed(banner, isLater)
        viewState.hideBanner()
    }

    /**
     * The expiry timer starts once per displayed ads banner. The call returns for banners that are
     * not ads, for an ad whose viewKey differs from the current one, or when a timer already
     * exists.
     */
    fun onBannerShown(banner: DialogsBanner) {
        val adsBanner = banner as? DialogsBanner.Ads
        val currentAdsBanner = currentBanner as? DialogsBanner.Ads
        if (
            adsBanner == null ||
            currentAdsBanner?.viewKey != adsBanner.viewKey ||
            adsBannerTtlDisposable != null
        ) {
            return
        }

        adsBannerTtlDisposable = dialogsBannerManager.onBannerShown(adsBanner)
            .observeOn(schedulersProvider.ui())
            .subscribe(
                { remainingTtlMs ->
                    if (remainingTtlMs <= 0L) {
                        onAdsBannerExpired(adsBanner)
                    } else {
                        scheduleAdsBannerExpiry(
                            banner = adsBanner,
                            remainingTtlMs = remainingTtlMs,
                        )
                    }
                },
                { throwable ->
                    timberErr(throwable)
                },
            )
            .also { it.autoDispose() }
    }

    /**
     * Seen events count only for the banner currently on screen.
     */
    fun onBannerSeen(banner: DialogsBanner) {
        if (currentBanner == banner) {
            dialogsBannerManager.onBannerSeen(banner)
        }
    }

    fun onBannerShared(banner: DialogsBanner) {
        dialogsBannerManager.onBannerShared(banner)
    }

    /**
     * These subscriptions last for the presenter's life and are released through autoDispose.
     */
    override fun onFirstViewAttach() {
        subscribeToQueryChanges()
        subscribeToDailyCheckInBannerChanges()
        subscribeToConnectionHint()
    }

    /**
     * The click is recorded against the MAIN_BANNER placement. The click URL gets the milliseconds
     * elapsed since the ad was received. Only the click-action path calls trackClick before the
     * view runs the action. Without an action, the view opens the URL directly.
     */
    private fun handleAdsBannerClick(bannerState: DialogsBanner.Ads) {
        val advertisement = bannerState.advertisement
        AdsManager.onOwnAdClicked(
            bannerState.viewKey,
            AdPlacement.MAIN_BANNER,
            advertisement.receivedAtMs,
        )
        val clickUrl = bannerState.clickUrl
            .withMsElapsed(advertisement.msElapsedAt(now()))
        val clickAction = bannerState.clickAction
        if (clickAction != null) {
            adRedirectManager.trackClick(clickUrl)
            viewState.executeAdClickAction(
                bannerState.viewKey,
                clickAction,
                clickAction.url,
            )
        } else {
            viewState.openAdResolvedUrl(clickUrl)
        }
    }

    /**
     * Clearing the field lets onBannerShown start a new timer for the next ads banner.
     */
    private fun cancelAdsBannerExpiry() {
        adsBannerTtlDisposable?.dispose()
        adsBannerTtlDisposable = null
    }

    /**
     * The timer counts on the computation scheduler and calls onAdsBannerExpired on the UI
     * scheduler. With remainingTtlMs of 30000, it fires after 30 seconds.
     */
    private fun scheduleAdsBannerExpiry(
        banner: DialogsBanner.Ads,
        remainingTtlMs: Long,
    ) {
        adsBannerTtlDisposable?.dispose()
        adsBannerTtlDisposable = Observable.timer(
            remainingTtlMs,
            TimeUnit.MILLISECONDS,
            schedulersProvider.computation(),
        )
            .observeOn(schedulersProvider.ui())
            .subscribe(
                { onAdsBannerExpired(banner) },
                { throwable ->
                    timberErr(throwable)
                },
            )
            .also { it.autoDispose() }
    }

    /**
     * The viewKey check stops a timer left over from a replaced ad from hiding the banner that is
     * now shown.
     */
    private fun onAdsBannerExpired(banner: DialogsBanner.Ads) {
        val currentAdsBanner = currentBanner as? DialogsBanner.Ads
        if (currentAdsBanner?.viewKey != banner.viewKey) {
            return
        }

        cancelAdsBannerExpiry()
        currentBanner = null
        dialogsBannerManager.markBannerExpired(banner).subscribe()
        viewState.hideBanner()
    }

    /**
     * This only hides a banner. A false value removes a daily check-in banner that is on screen,
     * and a true value shows nothing.
     */
    private fun subscribeToDailyCheckInBannerChanges() {
        DailyCheckInHelper
            .observeCanShowDailyCheckInBanner()
            .observeOn(schedulersProvider.ui())
            .subscribe(
                { canShowBanner ->
                    if (!canShowBanner && currentBanner is DialogsBanner.DailyCheckIn) {
                        currentBanner = null
                        viewState.hideBanner()
                    }
                },
                { throwable ->
                    timberErr(throwable)
                },
            )
            .also { it.autoDispose() }
    }

    /**
     * Re-showing the same ad, matched by viewKey, keeps its expiry timer running. A switch to a
     * different ad or to a non-ad banner cancels it.
     */
    private fun showResolvedBanner(banner: DialogsBanner) {
        val currentAdsBanner = currentBanner as? DialogsBanner.Ads
        val nextAdsBanner = banner as? DialogsBanner.Ads
        if (currentAdsBanner?.viewKey != nextAdsBanner?.viewKey) {
            cancelAdsBannerExpiry()
        }
        currentBanner = banner
        viewState.showBanner(banner)
    }

    private fun hideResolvedBanner() {
        currentBanner = null
        cancelAdsBannerExpiry()
        viewState.hideBanner()
    }

    /**
     * Any state other than HIDDEN cancels pending lookups and shows the hint. When the hint
     * becomes HIDDEN while it is shown, it is hidden and checkAllBanners runs again to bring back
     * a lower-priority banner.
     */
    private fun subscribeToConnectionHint() {
        ConnectionHintHelper.observeCardState()
            .observeOn(schedulersProvider.ui())
            .subscribe(
                { state ->
                    if (state != ConnectionHintHelper.CardState.HIDDEN) {
                        bannerDisposable?.dispose()
                        immediateAdsBannerDisposable?.dispose()
                        showResolvedBanner(DialogsBanner.ConnectionHint)
                    } else if (currentBanner is DialogsBanner.ConnectionHint) {
                        hideResolvedBanner()
                        checkAllBanners()
                    }
                },
                { throwable ->
                    timberErr(throwable)
                    FileLog.e(throwable)
                },
            )
            .also { it.autoDispose() }

        // A separate stream tells the view that the stable connection has been turned on.
        ConnectionHintHelper.observeTurnedOn()
            .observeOn(schedulersProvider.ui())
            .subscribe(
                { viewState.showStableConnectionEnabled() },
                { throwable ->
                    timberErr(throwable)
                    FileLog.e(throwable)
                },
            )
            .also { it.autoDispose() }
    }

    /**
     * Queries must settle for 5 seconds, be non-blank and differ from the last reported one before
     * a search analytics event is sent.
     */
    private fun subscribeToQueryChanges() {
        querySubject
            .debounce(5L, TimeUnit.SECONDS, schedulersProvider.computation())
            .filter { it.isNotBlank() }
            .distinctUntilChanged()
            .observeOn(schedulersProvider.io())
            .subscribe { AnalyticsManager.trackEvent(AnalyticsEvent.TelegramSearchMakeQuery) }
            .also { it.autoDispose() }
    }

    companion object {
        // Repeated clicks on an ads banner within this interval are ignored
        private const val MINIMAL_TIME_BETWEEN_BANNER_AND_ACTION = 500L
    }
}
