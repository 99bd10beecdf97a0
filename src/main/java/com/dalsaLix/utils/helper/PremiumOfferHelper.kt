/*
 * Decides whether to show an introductory premium offer and runs the flow that loads and presents
 * it. startPremiumOfferFlow checks premium status. It skips premium users and otherwise loads
 * welcome offer data from billing, then presents ForkPremiumFragment on success. Error paths end
 * through skipWelcomeOffer, while a presented offer is expected to end through
 * onWelcomeFlowFinished. getShouldShowPremiumOffer gates the flow using stored preferences: last
 * shown time, the shown flag, the last themed holiday id and any pending demo reward. onCreate
 * fetches a remote reset id that can clear the shown flag, and onDestroy disposes both
 * subscriptions and clears the running flag.
 */
package com.dalsaLix.utils.helper

import com.dalsaLix.billing.data.manager.PremiumBillingManager
import com.dalsaLix.billing.domain.interactor.PremiumInteractor
import com.dalsaLix.billing.domain.model.premium.WelcomeOfferData
import com.dalsaLix.billing.domain.model.premium.error.StoreOfferNotFoundException
import com.dalsaLix.billing.domain.utils.extensions.getShortestPeriodYearlyPriceMicro
import com.dalsaLix.manager.ads.appopen.AppOpenAdManager
import com.dalsaLix.manager.ads.reach.AdsStartSource
import com.dalsaLix.manager.ads.reward.PremiumDemoRewardHelper
import com.dalsaLix.model.premium.ForkPremiumThemeType
import com.dalsaLix.model.premium.UpcomingHolidayData
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.utils.extentions.isToday
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.data.utils.extentions.orZero
import com.dalsaLix.storage.data.utils.extentions.unsafeLazy
import com.dalsaLix.storage.data.utils.time.TimeController
import com.dalsaLix.storage.domain.interactor.firebase.RemoteConfigInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.model.premium.PremiumStatusTier
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import com.dalsaLix.storage.domain.utils.extensions.printStackTrace
import com.dalsaLix.storage.domain.utils.extensions.retryAdvanced
import com.dalsaLix.storage.domain.utils.extensions.stackTrace
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.ui.premium.subscription.ForkPremiumFragment
import com.dalsaLix.utils.extentions.rx.scheduleIO
import com.dalsaLix.utils.extentions.rx.withLoadingDialog

import io.reactivex.Observable
import io.reactivex.disposables.Disposables

import java.util.concurrent.TimeUnit

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.tgnet.tl.TL_account
import org.telegram.ui.LaunchActivity

/**
 * Process-wide singleton whose collaborators come from Koin on first use, so Koin must be started
 * before any member is touched.
 */
object PremiumOfferHelper : KoinComponent {

    private val billingManager: PremiumBillingManager by inject()
    private val preferenceHelper: PreferenceHelper by inject()
    private val premiumInteractor: PremiumInteractor by inject()
    private val remoteConfigInteractor: RemoteConfigInteractor by inject()
    private val resourceManager: ResourceManager by inject()
    private val schedulersProvider: SchedulersProvider by inject()

    private val taggedTimber =
        TaggedTimber("Premium Offer")

    /**
     * Read once when the object is first initialised, before fetchRemoteOfferId can clear the
     * flag, so the remote reset compares against the state at startup rather than any later
     * change.
     */
    private val isPremiumOfferInitiallyShown: Boolean = preferenceHelper.isPremiumOfferShown()

    /**
     * Computed on first read and then kept for the life of the process, so a birthday cached or a
     * date change afterwards is not reflected until restart.
     */
    private val upcomingHolidayData: UpcomingHolidayData? by unsafeLazy {
        getUpcomingHolidayWithCachedBirthday()
    }

    /**
     * Guards against overlapping flows; it is set in startPremiumOfferFlow and cleared by
     * skipWelcomeOffer, onWelcomeFlowFinished and onDestroy.
     */
    @JvmStatic
    var isWelcomeFlowRunning = false
        private set

    /**
     * Starts already disposed so the dispose calls made before the first subscription do nothing.
     */
    private var offerLoadingDisposable = Disposables.disposed()

    private var remoteOfferIdLoadingDisposable = Disposables.disposed()

    // Message is only built when logs are enabled
    private inline fun logDebug(message: () -> String) {
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} ${message()}")
        }
    }

    /**
     * A null birthday stores 0/0, which isCachedBirthdayToday treats as absent; for example day
     * 14, month 3 is stored as 14 and 3.
     */
    @JvmStatic
    fun cacheSelfBirthday(birthday: TL_account.TL_birthday?) {
        if (birthday != null) {
            preferenceHelper.cachedSelfBirthdayDay = birthday.day
            preferenceHelper.cachedSelfBirthdayMonth = birthday.month
            logDebug { "Cached self birthday: ${birthday.day}/${birthday.month}" }
        } else {
            preferenceHelper.cachedSelfBirthdayDay = 0
            preferenceHelper.cachedSelfBirthdayMonth = 0
            logDebug { "Cleared cached self birthday" }
        }
    }

    /**
     * Uses the already updated remote premium state directly when available. Otherwise it waits on
     * ownSubscriptionStatus, dropping Loading emissions and mapping Success to tier == PREMIUM,
     * which assumes Success always carries data. Errors are thrown so that retryAdvanced can
     * resubscribe before the failure reaches the caller.
     */
    private fun getPremiumStatusObservable(): Observable<Boolean> =
        if (ForkPremiumHelper.isPremiumRemoteUpdated) {
            logDebug { "checking premium status | premium remote is updated" }
            Observable.just(ForkPremiumHelper.isPremium())
        } else {
            premiumInteractor.ownSubscriptionStatus
                .flatMap { premiumStatusResult ->
                    when (premiumStatusResult) {
                        is Result.Loading -> Observable.empty()
                        is Result.Success -> Observable.just(
                            premiumStatusResult.data!!.tier == PremiumStatusTier.PREMIUM
                        )

                        is Result.Error -> throw premiumStatusResult.error.originThrowable
                            ?: IllegalStateException(premiumStatusResult.error.getMessage(resourceManager))
                    }
                }
                .retryAdvanced(2, 1, TimeUnit.SECONDS, schedulersProvider.computation())
        }

    @JvmStatic
    @JvmOverloads
    fun startPremiumOfferFlow(withLoading: Boolean = false) {
        // A second call while a flow is active returns at once and does not queue anything.
        if (isWelcomeFlowRunning) {
            logDebug { "start skipped | flow is already running" }
            return
        }
        logDebug { "starting premium offer flow" }
        isWelcomeFlowRunning = true

        // Premium users are marked as shown and skipped, and non-premium users trigger the welcome
        // offer load. The 15 second timeout covers both the status check and the load, and
        // surfaces through the error callback as LOADING_ERROR.
        val observable = getPremiumStatusObservable()
            .observeOn(schedulersProvider.ui())
            .flatMap { isPremium ->
                logDebug { "premium check | isPremium: $isPremium" }
                if (isPremium) {
                    // Stops the current subscription so that no later status emission runs the
                    // skip path a second time.
                    offerLoadingDisposable.dispose()
                    preferenceHelper.setPremiumOfferShown(true)
                    skipWelcomeOffer(AnalyticsEvent.IntroOfferNotShown.Reason.USER_PREMIUM, null)
                    Observable.empty()
                } else {
                    billingManager.loadWelcomeOfferData()
                }
            }.timeout(15, TimeUnit.SECONDS, schedulersProvider.computation())
            .scheduleIO(schedulersProvider)
            .run {
                // Wraps the chain in a loading dialog only when requested; otherwise the chain
                // runs unchanged.
                if (withLoading) withLoadingDialog(LaunchActivity.instance) else this
            }

        offerLoadingDisposable = observable.subscribe(
            { (planResult, subscriptionsData) ->
                logDebug { "start results: $planResult & $subscriptionsData" }
                // A Loading result matches neither branch and is ignored, so the flow stays
                // running until a later result or the timeout arrives.
                when (planResult) {
                    is Result.Success -> {
                        // Disposing after the first success prevents a later emission from
                        // presenting a second offer fragment.
                        offerLoadingDisposable.dispose()

                        // Missing subscription data yields null, which orZero turns into 0 for
                        // defaultYearlyPriceMicro.
                        val shortestPeriodYearlyPriceMicro = subscriptionsData.data?.getShortestPeriodYearlyPriceMicro()
                        val extendedPlanData = WelcomeOfferData(
                            offerPlan = planResult.data,
                            defaultYearlyPriceMicro = shortestPeriodYearlyPriceMicro.orZero()
                        )
                        // Recording the time makes getShouldShowPremiumOffer return false for the
                        // rest of the day.
                        preferenceHelper.lastPremiumOfferShownTime = now()
                        LaunchActivity.getLastFragment()
                            .presentFragment(
                                ForkPremiumFragment("intro", extendedPlanData)
                            )
                    }

                    is Result.Error -> {
                        val error = planResult.error
                        logDebug { "start error | error: ${error.errorMessage}" }
                        offerLoadingDisposable.dispose()
                        // A missing store offer is reported as STORE_ERROR, and any other load
                        // failure is reported as LOADING_ERROR.
                        val reason =
                            if (error.originThrowable is StoreOfferNotFoundException) {
                                AnalyticsEvent.IntroOfferNotShown.Reason.STORE_ERROR
                            } else {
                                AnalyticsEvent.IntroOfferNotShown.Reason.LOADING_ERROR
                            }
                        // A blank or null errorMessage falls back to the throwable's message; for
                        // example, "" with a throwable message of "timeout" reports "timeout".
                        val message = error.errorMessage?.takeIf { it.isNotBlank() }
                            ?: error.originThrowable?.message
                        skipWelcomeOffer(reason, message)
                    }

                    else -> {}
                }
            },
            { err ->
                timberErr(err)
                // Handles the timeout and errors still thrown after retrying, ending the flow so
                // ads and alerts can proceed.
                skipWelcomeOffer(AnalyticsEvent.IntroOfferNotShown.Reason.LOADING_ERROR, err.message)
            }
        )
    }

    @JvmStatic
    fun getShouldShowPremiumOffer(): Boolean {
        // Reading upcomingHolidayData here may be the first access, which triggers the one-time
        // holiday lookup.
        val isShownToday = isToday(preferenceHelper.lastPremiumOfferShownTime)
        val isPremiumOfferShown = preferenceHelper.isPremiumOfferShown()
        val isUpcomingHoliday = upcomingHolidayData
        val shouldShowHolidayOffer = shouldShowThemedOffer(isUpcomingHoliday)
        val hasPendingDemoClaim = PremiumDemoRewardHelper.hasPendingReward()
        // Example: bot payment available, not shown today, no pending demo, offer already shown,
        // and an unseen holiday id gives true. The same case with the holiday id already stored
        // gives false.
        val shouldShow = ForkPremiumHelper.isBotPaymentAvailable() &&
                !isShownToday &&
                !hasPendingDemoClaim &&
                (shouldShowHolidayOffer || !isPremiumOfferShown)
        if (!shouldShow) {
            // Only the first matching reason is tracked. When bot payment is unavailable and no
            // other reason applies, no event is sent.
            when {
                isShownToday -> AnalyticsEvent.IntroOfferNotShown.Reason.SHOWN_TODAY
                hasPendingDemoClaim -> AnalyticsEvent.IntroOfferNotShown.Reason.DEMO_CLAIM_PENDING
                isPremiumOfferShown && !shouldShowHolidayOffer ->
                    AnalyticsEvent.IntroOfferNotShown.Reason.NO_ACTIVE_HOLIDAY

                else -> null
            }?.let {
                AnalyticsManager.trackEvent(AnalyticsEvent.IntroOfferNotShown(it))
            }
        }
        logDebug {
            "checking should show offer | isPremiumOfferShown: $isPremiumOfferShown" +
                    ", isShownToday: $isShownToday" +
                    ", hasPendingDemoClaim: $hasPendingDemoClaim" +
                    ", upcomingHoliday: $isUpcomingHoliday" +
                    ", shouldShowThemedOffer: $shouldShowHolidayOffer"
        }
        return shouldShow
    }

    private fun getUpcomingHolidayWithCachedBirthday(): UpcomingHolidayData? {
        // A cached birthday matching today takes priority over calendar holidays and is reported
        // with a zero day offset.
        if (isCachedBirthdayToday()) {
            logDebug { "Birthday detected from cache (user birthday)" }
            return UpcomingHolidayData(
                ForkPremiumThemeType.BIRTHDAY,
                0,
                true
            )
        }
        return ForkPremiumThemeType.getUpcomingHoliday()
    }

    private fun shouldShowThemedOffer(data: UpcomingHolidayData?): Boolean {
        if (data == null) {
            return false
        }
        val holidayId = data.getHolidayId()
        // Each holiday id is offered once; onWelcomeFlowFinished stores the id that this check
        // compares against.
        if (preferenceHelper.lastShownThemedPremiumOfferId == holidayId) {
            logDebug { "Themed offer already shown for $holidayId" }
            return false
        }
        logDebug { "Has themed offer for $holidayId with ${data.daysOffset} days offset" }
        return true
    }

    @JvmStatic
    fun onWelcomeFlowFinished() {
        // Clearing the flag first allows a new flow to start from the callbacks that follow.
        isWelcomeFlowRunning = false
        LaunchActivity.instance?.tryShowLanguageAlert()
        requestAdSdkInit()
        AppOpenAdManager.onWelcomeFlowEnded()
        logDebug { "flow finished | stack: $stackTrace" }

        // Marks the generic offer as shown so later checks need a themed holiday or a remote reset
        // to show it again.
        preferenceHelper.setPremiumOfferShown(true)

        // Stores the current holiday id so shouldShowThemedOffer rejects the same holiday next
        // time.
        upcomingHolidayData?.let { holidayData ->
            val holidayId = holidayData.getHolidayId()
            preferenceHelper.lastShownThemedPremiumOfferId = holidayId
            logDebug { "Saved shown holiday offer: $holidayId" }
        }
    }

    @JvmStatic
    fun onCreate() {
        fetchRemoteOfferId()
    }

    @JvmStatic
    fun onDestroy() {
        // Cancels an in-flight offer load and id fetch; neither flow then calls skipWelcomeOffer.
        offerLoadingDisposable.dispose()
        remoteOfferIdLoadingDisposable.dispose()
        isWelcomeFlowRunning = false
    }

    @JvmStatic
    fun cacheSelfGiftsCount(giftsCount: Int) {
        // Negative counts are stored as 0; for example, -3 becomes 0.
        preferenceHelper.cachedSelfGiftsCount = giftsCount.coerceAtLeast(0)
    }

    private fun fetchRemoteOfferId() {
        // Cancels an earlier fetch so only one result updates the stored id.
        remoteOfferIdLoadingDisposable.dispose()
        remoteOfferIdLoadingDisposable = remoteConfigInteractor
            .getString("android_intro_offer_reset_id")
            .observeOn(schedulersProvider.ui())
            .subscribe(
                { result ->
                    if (result is Result.Success) {
                        logDebug {
                            "fetch offer id | success" +
                                    " | id: ${result.data}" +
                                    " | isPremiumOfferInitiallyShown: $isPremiumOfferInitiallyShown" +
                                    " | lastFetchedWelcomeOfferId: ${preferenceHelper.lastFetchedPremiumOfferId}"
                        }

                        // The flag is reset only if the offer had been shown at startup and the
                        // remote id differs from the stored one. For example, stored "a" and
                        // fetched "b" clears the flag and tracks IntroOfferReset.
                        if (isPremiumOfferInitiallyShown &&
                            preferenceHelper.lastFetchedPremiumOfferId != result.data
                        ) {
                            AnalyticsManager.trackEvent(AnalyticsEvent.IntroOfferReset)
                            preferenceHelper.setPremiumOfferShown(false)
                        }

                        // Stored after every successful fetch, so the same id does not cause
                        // another reset.
                        preferenceHelper.lastFetchedPremiumOfferId = result.data
                    }
                },
                { err ->
                    timberErr(err)
                }
            )
    }

    /**
     * Common exit when no offer is shown. It tracks the reason, clears the running flag, requests
     * ad SDK start, notifies app-open ads and offers the pending alerts.
     */
    private fun skipWelcomeOffer(reason: AnalyticsEvent.IntroOfferNotShown.Reason, message: String?) {
        AnalyticsManager.trackEvent(AnalyticsEvent.IntroOfferNotShown(reason, message))
        printStackTrace()
        isWelcomeFlowRunning = false
        requestAdSdkInit()
        AppOpenAdManager.onWelcomeFlowEnded()
        LaunchActivity.instance?.tryShowLanguageAlert()
        LaunchActivity.instance?.tryShowEnableSortingByDefaultAlert()
    }

    private fun requestAdSdkInit() {
        LaunchActivity.instance?.wantInitAdSdk(AdsStartSource.OFFER_END)
    }

    /** Check only cached date */
    private fun isCachedBirthdayToday(): Boolean {
        val cachedDay = preferenceHelper.cachedSelfBirthdayDay
        val cachedMonth = preferenceHelper.cachedSelfBirthdayMonth
        // Values of 0 mean the birthday was cleared by cacheSelfBirthday or never cached.
        if (cachedDay <= 0 || cachedMonth <= 0) {
            return false
        }
        val today = TimeController.calendar()
        val todayDay = today[java.util.Calendar.DAY_OF_MONTH]
        // Calendar.MONTH is zero-based, so 1 is added to compare against the stored month; March
        // gives 2 + 1 = 3.
        val todayMonth = today[java.util.Calendar.MONTH] + 1
        return cachedDay == todayDay && cachedMonth == todayMonth
    }
}
