/*
 * Schedules and shows CAS app-open ads around the app's foreground and background cycle. A show
 * request is stored in pendingShow by resume foregrounds, or once by onAdsStarted on a cold start.
 * tryConsumePendingShow is then retried from several triggers (ad loaded, LaunchActivity resumed,
 * passcode dismissed, welcome flow ended, one-second polls) until every wait condition clears, and
 * then it consumes the request. Ads load on background and after CAS initialization, behind
 * canShowByGates, and move through the AdState machine; destroyAd returns to IDLE and clears every
 * per-instance field. Impression counts, visible time and viewable-impression analytics live in
 * shared fields reset per ad instance.
 */
package com.dalsaLix.manager.ads.appopen

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.SystemClock

import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.screen.CASAppOpen
import com.velvovik.sdk.screen.ScreenAdContentCallback
import com.cleversolutions.ads.AdError
import com.dalsaLix.fork.extensions.userConfig
import com.dalsaLix.manager.ads.AdErrorClassifier
import com.dalsaLix.manager.ads.AdRevenueReporter
import com.dalsaLix.manager.ads.AdsImpressionCounters
import com.dalsaLix.manager.ads.AdsManager
import com.dalsaLix.manager.ads.CasImpressionParser
import com.dalsaLix.manager.ads.FullscreenForegroundCheck
import com.dalsaLix.manager.ads.NetHealthAdsRegistry
import com.dalsaLix.manager.ads.cas.CasAdsManager
import com.dalsaLix.manager.ads.config.AdsConfigManager
import com.dalsaLix.manager.ads.helper.reward.AdsRewardHelper
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.utils.extentions.isHoursAgo
import com.dalsaLix.storage.data.utils.extentions.isToday
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.model.advertisement.AdErrorClass
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.model.advertisement.AdsProvider
import com.dalsaLix.storage.domain.model.analytics.AdImpressionCounters
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.storage.AdsPreferenceHelper
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.debug.SentryHelper
import com.dalsaLix.utils.helper.AppVersionHelper
import com.dalsaLix.utils.helper.DeviceHelper
import com.dalsaLix.utils.helper.ForkPremiumHelper
import com.dalsaLix.utils.helper.PremiumOfferHelper

import io.sentry.SentryLevel

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.ApplicationLoader
import org.telegram.messenger.MediaController
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.SharedConfig
import org.telegram.messenger.UserConfig
import org.telegram.messenger.voip.VoIPService
import org.telegram.ui.LaunchActivity
import org.telegram.ui.Stories.recorder.StoryRecorder

/**
 * CAS app-open ad manager.
 *
 * A pending show is created when the app comes to the foreground (or on a cold start once ads
 * are started) and is consumed once an ad is loaded and [LaunchActivity] is resumed. An external
 * ad click or an external screen opened within 10 s before going to the background suppresses
 * the next show once, and any unconsumed pending show is dropped on background.
 */
object AppOpenAdManager : KoinComponent,
    NotificationCenter.NotificationCenterDelegate {

    /**
     * Ad state machine: IDLE → LOADING → LOADED → SHOWING → IDLE.
     * LOADING → IDLE on load failure.
     */
    private enum class AdState { IDLE, LOADING, LOADED, SHOWING }

    /**
     * Both fields are read only for the log line in tryConsumePendingShow; whether a show is
     * attempted depends solely on pendingShow being non-null.
     */
    private data class PendingShow(
        val requestedAt: Long,
        /** true when scheduled by [onAdsStarted] on a cold start. */
        val isColdStart: Boolean,
    )

    /**
     * Resolved lazily through Koin on first access; holds the persisted app-open impression count
     * and last impression time that canShowByGates reads and recordImpression writes.
     */
    private val adsPreferenceHelper: AdsPreferenceHelper by inject()

    private val taggedTimber = TaggedTimber("Ads APP_OPEN")

    /**
     * The one live CAS instance: created in loadIfEligible and nulled only by destroyAd. A new one
     * is created only when state is IDLE, so two instances never overlap here.
     */
    private var appOpenAd: CASAppOpen? = null
    /**
     * Written by loadIfEligible (LOADING), onAdLoaded (LOADED), show (SHOWING) and destroyAd
     * (IDLE); the load and show paths branch on it instead of querying CAS.
     */
    private var state: AdState = AdState.IDLE
    /**
     * Null means no show is wanted. Set by resume foregrounds and the cold-start path; cleared on
     * background, on return from an external intent, and when tryConsumePendingShow consumes it.
     */
    private var pendingShow: PendingShow? = null

    /** CAS init listener registered by `onAdsStarted()`; removed in `onAdsStopped()`. */
    private var casInitListener: CasAdsManager.Listener? = null

    /** Once-per-cold-start guard. */
    private var isColdStartHandled = false

    /**
     * Time an external ad was clicked or an external screen was opened; arms a suppression of the
     * next show when the app goes to the background within [FULLSCREEN_CLICK_COOLDOWN_MS].
     */
    private var lastAdClickAtMs: Long = 0L

    /**
     * Inclusive window checked in onAppBackgrounded: a click at t and a background at t+10_000
     * arms suppression, while a background at t+10_001 does not.
     */
    private const val FULLSCREEN_CLICK_COOLDOWN_MS = 10_000L

    /** Suppression for the next app-open show; set on background, consumed by the next pending show. */
    private var suppressNextShow = false

    /** Whether the global activity/notification hooks are registered. */
    private var areHooksRegistered = false

    /**
     * Called when ads start. On the first call in the process it may schedule a cold-start show.
     * With a request waiting, it shows an already loaded ad or, from IDLE, starts CAS init so that
     * onCasInitialized can load. In LOADING or SHOWING it does nothing, because onAdLoaded or a
     * later foreground handles the request.
     */
    @JvmStatic
    fun onAdsStarted() {
        // isColdStartHandled is only ever set to true in this object, so the cold-start branch can
        // run at most once per process.
        val wasColdStart = !isColdStartHandled
        isColdStartHandled = true
        // Schedule a single show for the cold start if the config allows it.
        if (wasColdStart && AdsManager.getAdsConfig().isAppOpenOnColdStartEnabled
            && pendingShow == null && canShowByGates()
        ) {
            taggedTimber.d("onAdsStarted() | scheduling cold start show")
            pendingShow = PendingShow(requestedAt = now(), isColdStart = true)
        }
        // The request may also come from an earlier onAppForegrounded(false), not only from the
        // cold-start branch above.
        if (pendingShow != null) {
            if (state == AdState.LOADED) {
                taggedTimber.d("onAdsStarted() | pending show exists, ad already loaded")
                // Posted to the UI thread, where every other tryConsumePendingShow call also runs.
                AndroidUtilities.runOnUIThread { tryConsumePendingShow(LaunchActivity.instance) }
            } else if (state == AdState.IDLE) {
                taggedTimber.d("onAdsStarted() | pending show exists, loading")
                // Removes any previous listener first, so repeated starts keep at most one init
                // listener registered with CasAdsManager.
                casInitListener?.let { CasAdsManager.removeListener(it) }
                val listener = object : CasAdsManager.Listener {
                    override fun onCasInitialized() {
                        loadIfEligible("ads_started")
                    }

                    override fun onCasInitializationFailed(casError: String?) {
                        taggedTimber.e("onAdsStarted() | CAS init failed: $casError")
                        trackInitFailure(casError)
                    }
                }
                casInitListener = listener
                // On success the listener calls loadIfEligible; if the ad then loads, onAdLoaded
                // retries the pending show. On failure only analytics are sent and the request
                // keeps waiting.
                CasAdsManager.ensureInitialized(LaunchActivity.instance, listener)
            }
        }
    }

    /**
     * Does not drop pendingShow or destroy a loaded ad; tryConsumePendingShow simply waits while
     * AdsManager.isStopped and resumes on a later trigger.
     */
    @JvmStatic
    fun onAdsStopped() {
        taggedTimber.d("onAdsStopped() | keeping pending: ${pendingShow != null}, state: $state")
        casInitListener?.let { CasAdsManager.removeListener(it) }
        casInitListener = null
        // Reset the user-activity flags.
        isAttachCameraOpened = false
        isRecordingActive = false
        isCameraScanOpened = false
    }

    /**
     * Order matters: the visibility span is closed first, then suppression is derived from the
     * last click and the click time is cleared, then the pending request is dropped and a preload
     * is attempted for the next foreground.
     */
    @JvmStatic
    fun onAppBackgrounded() {
        pauseVisibility(SystemClock.elapsedRealtime())
        // Overwritten on every background, so an unconsumed suppression survives only until the
        // next background without a fresh click. Example: a click at 100_000 and a background at
        // 106_000 give 6_000 <= 10_000, so it is true.
        suppressNextShow =
            lastAdClickAtMs != 0L && (now() - lastAdClickAtMs) <= FULLSCREEN_CLICK_COOLDOWN_MS
        lastAdClickAtMs = 0L
        taggedTimber.d(
            "onAppBackgrounded() | state: $state, dropped pending: ${pendingShow != null}, " +
                    "suppressNextShow: $suppressNextShow",
        )
        // Drop any unconsumed show from the foreground we are leaving.
        pendingShow = null
        // State is usually IDLE here, so this preloads while the app is hidden and the next
        // foreground can show without waiting for a load.
        loadIfEligible("background")
    }

    /**
     * @param coldStart true for a cold start, whose show is scheduled by [onAdsStarted]. Resume
     * foregrounds (`coldStart = false`) schedule a pending show directly.
     */
    @JvmStatic
    fun onAppForegrounded(coldStart: Boolean) {
        // Runs before anything else so the resume and notification hooks exist from the first
        // foreground onward; later calls return at once.
        registerHooksIfNeeded()
        // Restarts the visibility span only if an ad was still on screen when the app went to the
        // background.
        resumeVisibility(SystemClock.elapsedRealtime())
        if (coldStart) {
            // No request is created here; onAdsStarted decides the cold-start show under its own
            // config flag.
            taggedTimber.d("onAppForegrounded() | cold start, state: $state")
        } else {
            taggedTimber.d("onAppForegrounded() | resume, state: $state, pending show created")
            // Replaces any existing request with a fresh timestamp.
            pendingShow = PendingShow(requestedAt = now(), isColdStart = false)
        }
    }

    @JvmStatic
    fun onExternalAdClicked() {
        taggedTimber.d("onExternalAdClicked() | arming suppression")
        // Only records the time; whether it suppresses the next show is decided at the next
        // onAppBackgrounded.
        lastAdClickAtMs = now()
    }

    @JvmStatic
    fun onExternalScreenOpened() {
        taggedTimber.d("onExternalScreenOpened() | arming suppression")
        // Shares the same timestamp as onExternalAdClicked, so either event arms the same 10 s
        // window.
        lastAdClickAtMs = now()
    }

    /** Attach camera opened or closed — see [isAttachCameraOpened]. */
    @JvmStatic
    fun onAttachCameraOpenChanged(isOpened: Boolean) {
        taggedTimber.d("onAttachCameraOpenChanged($isOpened)")
        // Read by isDeferredByUserActivity; while true, a due show is polled every second instead
        // of shown.
        isAttachCameraOpened = isOpened
    }

    /** Camera-scan fullscreen flow visibility change — see [isCameraScanOpened]. */
    @JvmStatic
    fun onCameraScanVisibleChanged(isVisible: Boolean) {
        taggedTimber.d("onCameraScanVisibleChanged($isVisible)")
        // Same effect as isAttachCameraOpened: a true value defers and polls the pending show.
        isCameraScanOpened = isVisible
    }

    /** Returned from an external intent: drop any pending show. */
    @JvmStatic
    fun onReturnedFromExternalIntent() {
        // Leaves suppressNextShow untouched; only the pending request is discarded.
        if (pendingShow != null) {
            taggedTimber.d("onReturnedFromExternalIntent() | pending show dropped")
            pendingShow = null
        }
    }

    /** The welcome flow ended: a show deferred while it was running is retried. */
    @JvmStatic
    fun onWelcomeFlowEnded() {
        // tryConsumePendingShow re-checks isWelcomeFlowRunning itself, so a show is still held if
        // the flow has not actually finished.
        if (pendingShow == null) return
        taggedTimber.d("onWelcomeFlowEnded() | retrying deferred show")
        AndroidUtilities.runOnUIThread { tryConsumePendingShow(LaunchActivity.instance) }
    }

    /**
     * The checks before `pendingShow = null` are waits that keep the request for a later trigger.
     * The checks after it drop the request for good. Only user activity and "not in front"
     * schedule the one-second poll; the other waits depend on outside triggers such as the
     * passcode notification, activity resume, onAdLoaded or onWelcomeFlowEnded.
     */
    private fun tryConsumePendingShow(activity: LaunchActivity?) {
        val showRequest = pendingShow ?: return
        taggedTimber.d("tryConsumePendingShow() | state: $state, isLoaded: ${appOpenAd?.isLoaded()}, pendingAgeMs: ${now() - showRequest.requestedAt}, isColdStart: ${showRequest.isColdStart}, suppressNextShow: $suppressNextShow")
        // Retried by the passcodeDismissed notification in didReceivedNotification.
        if (SharedConfig.isWaitingForPasscodeEnter) {
            taggedTimber.d("tryConsumePendingShow() | deferred until passcode dismissed")
            return
        }
        // Retried from activityCallbacks.onActivityResumed once LaunchActivity resumes.
        if (activity == null || !LaunchActivity.isResumed) {
            taggedTimber.d("tryConsumePendingShow() | waiting: activity not resumed")
            return
        }
        if (AdsManager.isStopped) {
            taggedTimber.d("tryConsumePendingShow() | waiting: ads stopped")
            return
        }
        // While LOADING, onAdLoaded retries when the load completes; this method never starts a
        // load itself.
        if (state != AdState.LOADED) {
            taggedTimber.d("tryConsumePendingShow() | waiting: no loaded ad, state: $state")
            return
        }
        // Both this and the app-in-front check below keep polling every second while the request
        // exists.
        if (isDeferredByUserActivity()) {
            scheduleUserActivityRetry()
            return
        }
        if (!FullscreenForegroundCheck.isAppInFront(activity)) {
            taggedTimber.d("tryConsumePendingShow() | waiting: app not in front")
            scheduleUserActivityRetry()
            return
        }
        // Retried by onWelcomeFlowEnded.
        if (PremiumOfferHelper.isWelcomeFlowRunning) {
            taggedTimber.d("tryConsumePendingShow() | waiting: welcome flow running")
            return
        }
        // The request is consumed here. Suppression, a rewarded flow, failing gates or an expired
        // ad all end it, not just delay it.
        pendingShow = null
        // A one-shot flag: cleared as it is used, so only the first request after an armed
        // background is skipped.
        if (suppressNextShow) {
            suppressNextShow = false
            taggedTimber.d("tryConsumePendingShow() | skipped: suppressed after ad click")
            return
        }
        if (isSuppressedNow()) {
            return
        }
        // Gates are checked again at show time because the daily count, premium status or timeout
        // may have changed since the ad was loaded.
        if (!canShowByGates()) {
            return
        }

        val adState = appOpenAd
        // An ad CAS no longer reports as loaded is destroyed (state back to IDLE). No new load
        // starts here; the next one comes from a background or from CAS init.
        if (adState?.isLoaded() != true) {
            taggedTimber.d("tryConsumePendingShow() | loaded ad expired, destroying")
            destroyAd()
            return
        }

        show(activity)
    }

    private fun show(activity: LaunchActivity) {
        val ad = appOpenAd ?: return
        taggedTimber.d("show() | calling CASAppOpen.show()")
        // SHOWING is set before show() so loadIfEligible cannot start another instance while this
        // one is on screen. CAS then reports through onAdShowed, onAdDismissed or
        // onAdFailedToShow.
        state = AdState.SHOWING
        ad.show(activity)
    }

    /**
     * Starts a load only from IDLE with CAS initialized and gates passing. Every skip path leaves
     * the state unchanged, so a later call can try again.
     */
    private fun loadIfEligible(source: String) {
        // Drop a loaded ad that CAS no longer reports as loaded so it is not reused.
        if (state == AdState.LOADED && appOpenAd?.isLoaded() != true) {
            taggedTimber.d("loadIfEligible($source) | loaded ad expired, destroying")
            destroyAd()
        }
        // LOADING and SHOWING skip the load, which keeps at most one CAS instance in flight.
        if (state != AdState.IDLE) {
            taggedTimber.d("loadIfEligible($source) | skipped: state $state")
            return
        }
        // The onCasInitialized listener registered in onAdsStarted calls this again once CAS is
        // ready.
        if (!CasAdsManager.isInitialized()) {
            taggedTimber.d("loadIfEligible($source) | skipped: CAS not initialized")
            return
        }
        // Gated at load time too, so no request is made for an ad that could not be shown.
        if (!canShowByGates()) {
            return
        }

        taggedTimber.d("loadIfEligible($source) | starting load")
        val ad = CASAppOpen(
            ApplicationLoader.applicationContext,
            "YOUR_CAS_ID",
        )
        // "APP_OPEN".lowercase() yields "app_open", the same string used as adUnit and adFormat in
        // the analytics below.
        ad.setPlacement("APP_OPEN".lowercase())
        ad.setContentCallback(object : ScreenAdContentCallback {
            // Marks the instance LOADED and reports load latency; a show is attempted only if a
            // request is already waiting, otherwise the ad stays loaded for the next foreground.
            override fun onAdLoaded(ad: AdContentInfo) {
                taggedTimber.d("onAdLoaded() | network: ${ad.sourceName}, hasPendingShow: ${pendingShow != null}")
                state = AdState.LOADED
                NetHealthAdsRegistry.markLoadSuccess(AdsProvider.AdsProviderCas)
                // Example: a load started at 5_000 and finishing at 7_300 gives 2_300. A start
                // time of 0 gives null, and a negative difference is clamped to 0.
                loadDurationMs = if (loadStartedAtMs > 0) (now() - loadStartedAtMs).coerceAtLeast(0) else null
                AnalyticsManager.trackEvent(
                    event = AnalyticsEvent.ThirdsPartAdsLoaded(
                        placement = AdPlacement.APP_OPEN,
                        provider = AdsProvider.AdsProviderCas.rawName,
                        vpn = DeviceHelper.isVpnActive(),
                        networkOnline = ApplicationLoader.isNetworkOnline(),
                        loadDuration = loadDurationMs,
                        network = ad.sourceName,
                    ),
                )
                if (pendingShow != null) {
                    AndroidUtilities.runOnUIThread {
                        tryConsumePendingShow(LaunchActivity.instance)
                    }
                }
            }

            // EXPIRED is only logged. Other errors are classified by code to pick the log level,
            // and CONFIG errors are also sent to Sentry at WARNING. Every failure then destroys
            // the instance so state returns to IDLE and a later loadIfEligible can retry.
            override fun onAdFailedToLoad(format: AdFormat, error: AdError) {
                if (error == AdError.EXPIRED) {
                    taggedTimber.w("onAdFailedToLoad() | error: $error")
                } else {
                    when (AdErrorClassifier.forCas(error.code)) {
                        AdErrorClass.NO_FILL,
                        AdErrorClass.NETWORK,
                        -> taggedTimber.w("onAdFailedToLoad() | error: $error")
                        AdErrorClass.CONFIG -> {
                            taggedTimber.e("onAdFailedToLoad() | error: $error")
                            SentryHelper.captureIssue(
                                "cas_load_config_error",
                                "CAS refused to load: SDK or ad unit is misconfigured",
                                mapOf(
                                    "cas_error_code" to error.code.toString(),
                                    "cas_error" to error.message,
                                ),
                                level = SentryLevel.WARNING,
                            )
                        }
                        else -> taggedTimber.e("onAdFailedToLoad() | error: $error")
                    }
                }
                // Computed before destroyAd, which resets loadStartedAtMs to 0 and would otherwise
                // make this null.
                val loadErrorDuration = if (loadStartedAtMs > 0) (now() - loadStartedAtMs).coerceAtLeast(0) else null
                destroyAd()
                AnalyticsManager.trackEvent(
                    event = AnalyticsEvent.ThirdsPartAdsError(
                        placement = AdPlacement.APP_OPEN,
                        vpn = DeviceHelper.isVpnActive(),
                        networkOnline = ApplicationLoader.isNetworkOnline(),
                        adNetworkCode = error.code,
                        adNetworkMessage = error.message,
                        adProvider = AdsProvider.AdsProviderCas.rawName,
                        adErrorClass = AdErrorClassifier.forCas(error.code),
                        loadDuration = loadErrorDuration,
                    ),
                )
                NetHealthAdsRegistry.markLoadError(
                    AdsProvider.AdsProviderCas,
                    AdErrorClassifier.forCas(error.code),
                )
            }

            // Counts the impression toward the daily limit before anything else, takes the counter
            // snapshot shared with the revenue report, and starts timing visibility for the
            // viewable-impression and view-quality events.
            override fun onAdShowed(ad: AdContentInfo) {
                taggedTimber.d("onAdShowed() | network: ${ad.sourceName}")
                // Count every shown ad toward the daily limit.
                recordImpression()
                shownAdSource = ad.sourceName
                // The same snapshot is reused by the impression listener and both view events, so
                // all of them report identical counters for this instance.
                val counters = ensureImpressionCounters(ad)
                startVisibility(SystemClock.elapsedRealtime())
                AnalyticsManager.trackEvent(
                    event = AnalyticsEvent.ThirdsPartAdsView(
                        placement = AdPlacement.APP_OPEN,
                        provider = AdsProvider.AdsProviderCas.rawName,
                        adUnit = "app_open",
                        network = ad.sourceName,
                        vpn = DeviceHelper.isVpnActive(),
                        networkOnline = ApplicationLoader.isNetworkOnline(),
                        impressionCounters = counters,
                    ),
                )
            }

            // Closing the span before trackViewQuality cancels the viewable timer and folds the
            // last stretch into visibleMsAccumulated; destroyAd then returns state to IDLE for the
            // next load.
            override fun onAdDismissed(ad: AdContentInfo) {
                taggedTimber.d("onAdDismissed()")
                // Report view quality and free the ad so the next one can be loaded.
                pauseVisibility(SystemClock.elapsedRealtime())
                trackViewQuality()
                destroyAd()
            }

            // Reports the failure to Sentry and analytics and frees the instance. trackViewQuality
            // sends nothing when no visible time was recorded for it.
            override fun onAdFailedToShow(format: AdFormat, error: AdError) {
                taggedTimber.e("onAdFailedToShow() | error: $error")
                reportShowFailure(error)
                trackViewQuality()
                destroyAd()
                AnalyticsManager.trackEvent(
                    event = AnalyticsEvent.ThirdsPartAdsRenderError(
                        placement = AdPlacement.APP_OPEN,
                        adErrorMessage = error.message,
                        adProvider = AdsProvider.AdsProviderCas.rawName,
                    ),
                )
            }

            // Only sends analytics. Clicking this ad does not touch lastAdClickAtMs, so it never
            // arms the background suppression.
            override fun onAdClicked(ad: AdContentInfo) {
                taggedTimber.d("onAdClicked() | own app-open, network: ${ad.sourceName}")
                AnalyticsManager.trackEvent(
                    event = AnalyticsEvent.ThirdsPartAdsClick(
                        placement = AdPlacement.APP_OPEN,
                        provider = AdsProvider.AdsProviderCas.rawName,
                        id = "app_open",
                        network = ad.sourceName,
                    ),
                )
            }
        })
        // Revenue may be null when parsing yields nothing; it is still reported together with the
        // same per-instance counter snapshot.
        ad.setOnImpressionListener { info ->
            val revenueInfo = CasImpressionParser.parseRevenue(info)
            taggedTimber.d("onImpression() | network: ${info.sourceName}, revenue: ${revenueInfo?.amount}, precision: ${revenueInfo?.precision}")
            AdRevenueReporter.report(
                placement = AdPlacement.APP_OPEN,
                adPlatform = AdsProvider.AdsProviderCas.rawName,
                adFormat = "app_open",
                info = revenueInfo,
                counters = ensureImpressionCounters(info),
            )
        }

        // Instance, LOADING state and start time are all set before load(), so the callbacks that
        // set LOADED or call destroyAd always act on the values set here.
        appOpenAd = ad
        state = AdState.LOADING
        loadStartedAtMs = now()
        // Cleared so analytics for this load never carry the previous instance's latency.
        loadDurationMs = null
        AnalyticsManager.trackEvent(
            event = AnalyticsEvent.ThirdsPartAdsLoad(
                placement = AdPlacement.APP_OPEN,
                provider = AdsProvider.AdsProviderCas.rawName,
                vpn = DeviceHelper.isVpnActive(),
                networkOnline = ApplicationLoader.isNetworkOnline(),
            ),
        )
        ad.load(ApplicationLoader.applicationContext)
    }

    /**
     * The no-op callback and null impression listener are installed before destroy, so late CAS
     * callbacks from this instance cannot change the shared fields. The reset below runs even when
     * appOpenAd is already null.
     */
    private fun destroyAd() {
        appOpenAd?.apply {
            taggedTimber.d("destroyAd()")
            setContentCallback(noOpScreenContentCallback)
            setOnImpressionListener(null)
            destroy()
        }
        appOpenAd = null
        state = AdState.IDLE
        loadStartedAtMs = 0L
        loadDurationMs = null
        // Cleared so the next instance gets its own snapshot from ensureImpressionCounters.
        impressionCounters = null
        shownAdSource = null
        isAdOnScreen = false
        adShownAtMs = null
        visibleMsAccumulated = 0L
        isViewQualityReported = false
        // Cancels any queued viewable timer so it cannot fire for the instance being freed.
        AndroidUtilities.cancelRunOnUIThread(viewableImpressionRunnable)
        viewableMinMs = null
        isViewableImpressionReported = false
    }

    /**
     * Checked in order: placement enabled, no subscription, client activated, first-delay since
     * install, daily limit, ads stopped, per-placement timeout. isNoLimits skips only the
     * first-delay and daily-limit checks. Each failing check logs its reason and returns false.
     */
    private fun canShowByGates(): Boolean {
        val config = AdsManager.getAdsConfig().takeIf { it.isPlacementEnabled(AdPlacement.APP_OPEN) } ?: run {
            taggedTimber.d("canShowByGates() | blocked: placement disabled")
            return false
        }
        if (ForkPremiumHelper.hasAnySubscription()) {
            taggedTimber.d("canShowByGates() | blocked: premium subscription")
            return false
        }
        if (!userConfig().isClientActivated) {
            taggedTimber.d("canShowByGates() | blocked: client not activated")
            return false
        }
        val isNoLimits = AdsManager.isNoLimits
        // Compares the first install time against appOpenFirstDelayInHours; while this is false
        // and no-limits is off, the placement stays blocked.
        val hasShownOnceAfterInstall =
            isHoursAgo(config.appOpenFirstDelayInHours.toLong(), AppVersionHelper.getFirstInstallTime())
        if (!isNoLimits && !hasShownOnceAfterInstall) {
            taggedTimber.d("canShowByGates() | blocked: first delay after install")
            return false
        }
        // The stored count only matters when the last impression was today. Example: limit 3, last
        // impression today and count 3 blocks; last impression yesterday with count 5 does not.
        val hasDailyLimitExceeded = isToday(adsPreferenceHelper.adImpressionAppOpenLastTime) &&
                adsPreferenceHelper.adAppOpenImpressionsCount >= config.appOpenDailyLimit
        if (!isNoLimits && hasDailyLimitExceeded) {
            taggedTimber.d("canShowByGates() | blocked: daily limit")
            return false
        }
        if (AdsManager.isStopped) {
            taggedTimber.d("canShowByGates() | blocked: ads stopped")
            return false
        }
        if (!AdsManager.canShowAdForPlacementByTimeout(AdPlacement.APP_OPEN)) {
            taggedTimber.d("canShowByGates() | blocked: showing timeout, lastImpressionTime: ${adsPreferenceHelper.adImpressionAppOpenLastTime}")
            return false
        }
        taggedTimber.d("canShowByGates() | passed")
        return true
    }

    /**
     * Updates the persisted daily counter and also marks a CAS impression in the net-health
     * registry.
     */
    private fun recordImpression() {
        NetHealthAdsRegistry.markImpression(AdsProvider.AdsProviderCas)
        with(adsPreferenceHelper) {
            val lastImpressionTime = adImpressionAppOpenLastTime
            // A zero time means nothing was recorded yet, so the stored count is incremented
            // rather than reset. Example: count 4 from yesterday becomes 1 on today's first show,
            // and count 2 from today becomes 3.
            if (lastImpressionTime != 0L && !isToday(lastImpressionTime)) {
                adAppOpenImpressionsCount = 1
            } else {
                adAppOpenImpressionsCount++
            }
            adImpressionAppOpenLastTime = now()
        }
        taggedTimber.d("recordImpression() | count: ${adsPreferenceHelper.adAppOpenImpressionsCount}")
    }

    /**
     * Reports a CAS init failure as a CONFIG-class ad error with no network code; a null CAS
     * message falls back to "sdk_init_failed".
     */
    private fun trackInitFailure(casError: String?) {
        AnalyticsManager.trackEvent(
            event = AnalyticsEvent.ThirdsPartAdsError(
                AdPlacement.APP_OPEN,
                DeviceHelper.isVpnActive(),
                ApplicationLoader.isNetworkOnline(),
                null,
                casError ?: "sdk_init_failed",
                AdsProvider.AdsProviderCas.rawName,
                AdErrorClass.CONFIG,
                null,
                "sdk_init_failed",
            ),
        )
    }

    private fun reportShowFailure(error: AdError) {
        // CAS error code 13 is not reported.
        if (error.code == 13) return
        // Every other show failure is sent to Sentry at WARNING with the CAS code and message.
        SentryHelper.captureIssue(
            "app_open_show_failed",
            "A loaded app-open ad failed to show",
            mapOf(
                "cas_error_code" to error.code.toString(),
                "cas_error" to error.message,
            ),
            level = SentryLevel.WARNING,
        )
    }

    /** Activity resume hook: retries a pending show once [LaunchActivity] is resumed. */
    private val activityCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            // no-op
        }

        override fun onActivityPaused(activity: Activity) {
            // no-op
        }

        // Only resumes of LaunchActivity retry the pending show; other activities are ignored.
        override fun onActivityResumed(activity: Activity) {
            val launchActivity = activity as? LaunchActivity ?: return
            if (pendingShow != null) {
                AndroidUtilities.runOnUIThread {
                    tryConsumePendingShow(launchActivity)
                }
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            // no-op
        }

        override fun onActivityDestroyed(activity: Activity) {
            // no-op
        }

        override fun onActivityStarted(activity: Activity) {
            // no-op
        }

        override fun onActivityStopped(activity: Activity) {
            // no-op
        }
    }

    /**
     * Handles the passcode and record notifications registered in registerHooksIfNeeded; any other
     * id falls through with no effect.
     */
    override fun didReceivedNotification(id: Int, account: Int, vararg args: Any?) {
        if (id == NotificationCenter.passcodeDismissed) {
            if (pendingShow != null) {
                taggedTimber.d("passcodeDismissed | retrying deferred show")
                AndroidUtilities.runOnUIThread {
                    tryConsumePendingShow(LaunchActivity.instance)
                }
            }
            return
        }

        if (id == NotificationCenter.recordStarted || id == NotificationCenter.recordResumed) {
            taggedTimber.d("recordStarted/recordResumed | id: $id")
            // Start and resume both mark recording active, which defers pending shows through
            // isDeferredByUserActivity.
            isRecordingActive = true
            return
        }

        if (id == NotificationCenter.recordStopped || id == NotificationCenter.recordPaused || id == NotificationCenter.recordStartError) {
            taggedTimber.d("recordStopped/recordPaused/recordStartError | id: $id")
            // Stop, pause and start errors all clear the flag; a show waiting on recording is then
            // released by the next one-second poll.
            isRecordingActive = false
            return
        }
    }

    /**
     * Registers the lifecycle callbacks, the global passcode observer and the per-account record
     * observers. The flag is set only after the Application cast succeeds, so a failed cast leaves
     * it false and the next foreground tries again.
     */
    private fun registerHooksIfNeeded() {
        if (areHooksRegistered) {
            return
        }
        val application = ApplicationLoader.applicationContext as? Application ?: return
        areHooksRegistered = true
        application.registerActivityLifecycleCallbacks(activityCallbacks)
        NotificationCenter.getGlobalInstance()
            .addObserver(this, NotificationCenter.passcodeDismissed)
        registerRecordObservers()
    }

    // ===================================================================================
    // User-activity guards
    // ===================================================================================

    /** Attach camera is opened. */
    private var isAttachCameraOpened = false

    /** Telegram voice / video-circle recorder is active. */
    private var isRecordingActive = false

    /** Fullscreen camera-scan flow is visible; defers a pending show. */
    private var isCameraScanOpened = false

    /** Poll interval for deferred shows while a user activity is in progress. */
    private val USER_ACTIVITY_RETRY_MS = 1_000L

    /**
     * Keeps at most one delayed retry queued, however many times tryConsumePendingShow reaches a
     * polling branch.
     */
    private var isUserActivityRetryScheduled = false

    /**
     * True while a user activity the app-open must not interrupt is active: an active call
     * (`VoIPService`), voice/video recording, voice or round video playback, the attach camera,
     * the camera-scan flow or the story recorder.
     */
    private fun isDeferredByUserActivity(): Boolean {
        // Any single condition is enough to defer; their order only decides which reason is
        // logged.
        if (VoIPService.getSharedInstance() != null) {
            taggedTimber.d("isDeferredByUserActivity() | active voip call")
            return true
        }
        if (isRecordingActive) {
            taggedTimber.d("isDeferredByUserActivity() | voice/video recording")
            return true
        }
        if (isVoiceOrRoundVideoPlaying()) {
            taggedTimber.d("isDeferredByUserActivity() | voice/round video playing")
            return true
        }
        if (isAttachCameraOpened) {
            taggedTimber.d("isDeferredByUserActivity() | attach camera opened")
            return true
        }
        if (isCameraScanOpened) {
            taggedTimber.d("isDeferredByUserActivity() | camera scan opened")
            return true
        }
        if (StoryRecorder.isVisible()) {
            taggedTimber.d("isDeferredByUserActivity() | story recorder visible")
            return true
        }
        return false
    }

    /**
     * True while a rewarded ad flow is active. A pending show is **dropped** here, not retried.
     */
    private fun isSuppressedNow(): Boolean {
        // Called after the request is consumed, so an active rewarded flow drops the show rather
        // than postponing it.
        if (AdsRewardHelper.hasActiveRewardedFlow()) {
            taggedTimber.d("isSuppressedNow() | active rewarded flow")
            return true
        }
        return false
    }

    /**
     * Polls every USER_ACTIVITY_RETRY_MS while a show is deferred. The flag is cleared before the
     * retry runs, so a still-blocked retry can queue the next poll. Polling stops once pendingShow
     * is null or the ad is shown.
     */
    private fun scheduleUserActivityRetry() {
        if (isUserActivityRetryScheduled) return
        isUserActivityRetryScheduled = true
        AndroidUtilities.runOnUIThread(
            {
                isUserActivityRetryScheduled = false
                tryConsumePendingShow(LaunchActivity.instance)
            },
            USER_ACTIVITY_RETRY_MS,
        )
    }

    /** Watch record lifecycle for voice/video recording activity on every account. */
    private fun registerRecordObservers() {
        // Record events arrive per account, so each account's NotificationCenter gets observers
        // for all five record notifications.
        for (account in 0 until UserConfig.MAX_ACCOUNT_COUNT) {
            NotificationCenter.getInstance(account)
                .addObserver(this, NotificationCenter.recordStarted)
            NotificationCenter.getInstance(account)
                .addObserver(this, NotificationCenter.recordStopped)
            NotificationCenter.getInstance(account)
                .addObserver(this, NotificationCenter.recordPaused)
            NotificationCenter.getInstance(account)
                .addObserver(this, NotificationCenter.recordResumed)
            NotificationCenter.getInstance(account)
                .addObserver(this, NotificationCenter.recordStartError)
        }
    }

    /**
     * Defers only when a voice message or round video is the current item and not paused; other
     * media never defer.
     */
    private fun isVoiceOrRoundVideoPlaying(): Boolean {
        val messageObject = MediaController.getInstance().playingMessageObject ?: return false
        // A paused voice message or round video does not defer the show.
        if (MediaController.getInstance().isMessagePaused) return false
        return messageObject.isVoice || messageObject.isRoundVideo
    }

    // ===================================================================================
    // Ad quality / impression metrics
    // ===================================================================================

    /** Active-visibility accumulator for the current app-open instance. */
    private var adShownAtMs: Long? = null
    /**
     * Sum of finished visibility spans; adShownAtMs marks the start of the current span and is
     * null while paused.
     */
    private var visibleMsAccumulated = 0L
    /**
     * True from onAdShowed until trackViewQuality or destroyAd; resumeVisibility uses it to
     * restart timing after a foreground.
     */
    private var isAdOnScreen = false
    /**
     * Ensures the view-quality event is sent at most once per instance.
     */
    private var isViewQualityReported = false

    /** Viewable-impression timer. */
    private var viewableMinMs: Long? = null
    /**
     * Set once the viewable impression is sent; msUntilViewable then returns null, which stops
     * further scheduling.
     */
    private var isViewableImpressionReported = false
    /**
     * When it fires it recomputes the remaining time instead of trusting the scheduled delay,
     * rescheduling if time is still left and reporting otherwise.
     */
    private val viewableImpressionRunnable = Runnable {
        val delay = msUntilViewable(SystemClock.elapsedRealtime()) ?: return@Runnable
        if (delay > 0) scheduleViewableImpression() else trackViewableImpression(SystemClock.elapsedRealtime())
    }

    /** Impression counters for the current app-open instance. */
    private var impressionCounters: AdImpressionCounters? = null

    /** Network-reported source of the currently shown app-open ad. */
    private var shownAdSource: String? = null

    /** Cached request→load latency for the current app-open instance. */
    private var loadStartedAtMs = 0L
    private var loadDurationMs: Long? = null

    /** Sends the view-quality event once per shown app-open. */
    private fun trackViewQuality() {
        // Nothing is sent when visibility was never started for this instance, as on a show
        // failure.
        if (isViewQualityReported || (adShownAtMs == null && visibleMsAccumulated == 0L)) return
        val now = SystemClock.elapsedRealtime()
        // Sends the viewable impression here too if the threshold was reached before its timer
        // fired.
        trackViewableImpression(now)
        isViewQualityReported = true
        isAdOnScreen = false
        val visibleMs = visibleMs(now)
        val config = AdsConfigManager.adsConfig
        // Prefers the threshold captured at show time, so this event and the viewable impression
        // use the same value even if config changes. Example: min 1_000 and visible 1_200 give
        // viewable = true.
        val minMs = viewableMinMs ?: config.viewableMinMs.toLong()
        taggedTimber.d("trackViewQuality() | visibleMs: $visibleMs")
        AnalyticsManager.trackEvent(
            event = AnalyticsEvent.AdViewQuality(
                placement = AdPlacement.APP_OPEN,
                provider = AdsProvider.AdsProviderCas.rawName,
                adUnit = "app_open",
                network = shownAdSource,
                visibleMs = visibleMs,
                visiblePct = 100,
                viewable = visibleMs >= minMs,
                minRequiredMs = minMs,
                minRequiredPct = config.viewableMinPercent(),
                impressionCounters = impressionCounters,
            ),
        )
    }

    /**
     * Opens the first visibility span and fixes the viewable threshold for this instance before
     * scheduling the timer.
     */
    private fun startVisibility(nowMs: Long) {
        isAdOnScreen = true
        adShownAtMs = nowMs
        viewableMinMs = AdsConfigManager.adsConfig.viewableMinMs.toLong()
        scheduleViewableImpression()
    }

    /** Stops a visibility span (background / dismiss) and folds it into the accumulator. */
    private fun pauseVisibility(nowMs: Long) {
        // Cancels the timer so it cannot fire while the ad is hidden.
        AndroidUtilities.cancelRunOnUIThread(viewableImpressionRunnable)
        adShownAtMs?.let {
            visibleMsAccumulated += (nowMs - it).coerceAtLeast(0)
            adShownAtMs = null
        }
    }

    /**
     * Restarts timing only for an ad still on screen whose quality event has not been sent; an
     * already open span is kept.
     */
    private fun resumeVisibility(nowMs: Long) {
        if (!isAdOnScreen || isViewQualityReported) return
        if (adShownAtMs == null) adShownAtMs = nowMs
        scheduleViewableImpression()
    }

    /** ms left before the viewable impression is due, or null if not applicable / already sent. */
    private fun msUntilViewable(nowMs: Long): Long? {
        // Example: min 1_000 and visible 400 give 600; visible 1_500 gives 0, never a negative
        // number.
        val minMs = viewableMinMs ?: return null
        if (isViewableImpressionReported) return null
        val visible = visibleMs(nowMs)
        return (minMs - visible).coerceAtLeast(0)
    }

    private fun scheduleViewableImpression() {
        // Cancelling first keeps at most one queued timer; with no open span nothing is scheduled.
        AndroidUtilities.cancelRunOnUIThread(viewableImpressionRunnable)
        adShownAtMs ?: return
        val delay = msUntilViewable(SystemClock.elapsedRealtime()) ?: return
        AndroidUtilities.runOnUIThread(viewableImpressionRunnable, delay)
    }

    private fun visibleMs(nowMs: Long): Long {
        // Example: 700 accumulated from earlier spans plus an open span started 500 ms ago gives
        // 1_200.
        val current = adShownAtMs?.let { (nowMs - it).coerceAtLeast(0) } ?: 0L
        return visibleMsAccumulated + current
    }

    /**
     * Sends the viewable impression when the visible time reaches `viewableMinMs`.
     * Sent at most once per instance.
     */
    private fun trackViewableImpression(nowMs: Long) {
        // Sends the event only when no time is left; the reported flag is set first so later
        // schedules and calls return without sending it again.
        val minMs = viewableMinMs ?: return
        val msLeft = msUntilViewable(nowMs) ?: return
        if (msLeft != 0L) return
        isViewableImpressionReported = true
        AndroidUtilities.cancelRunOnUIThread(viewableImpressionRunnable)
        taggedTimber.d("trackViewableImpression() | visibleMs: ${visibleMs(nowMs)}")
        val config = AdsConfigManager.adsConfig
        AnalyticsManager.trackEvent(
            event = AnalyticsEvent.AdViewableImpression(
                placement = AdPlacement.APP_OPEN,
                provider = AdsProvider.AdsProviderCas.rawName,
                adUnit = "app_open",
                network = shownAdSource,
                minRequiredMs = minMs,
                minRequiredPct = config.viewableMinPercent(),
                impressionCounters = impressionCounters,
            ),
        )
    }

    /** Captures one impression snapshot, reusing it for repeated callbacks on the same instance. */
    private fun ensureImpressionCounters(ad: AdContentInfo?): AdImpressionCounters? {
        // Only the first call per instance creates a snapshot, using that call's creative id;
        // later calls return it unchanged until destroyAd clears it.
        if (impressionCounters == null) {
            impressionCounters = AdsImpressionCounters.next(
                adFormat = "app_open",
                creativeId = ad?.creativeId,
            )
        }
        return impressionCounters
    }

    /**
     * Installed by destroyAd so callbacks from a destroyed instance do nothing.
     */
    private val noOpScreenContentCallback = object : ScreenAdContentCallback {}
}
