/*
 * Coordinates rewarded and interstitial ad flows by routing show, preload and cancel requests into
 * a lazily created RewardedFlowController, which is built over a per-placement strategy map, a
 * per-provider/type handler map and a shared ad cache. Before the ads SDK is up, wantInitAdSdk
 * gathers consent through the User Messaging Platform and initAdSdk sets Firebase consent and
 * starts CAS. Each init attempt captures a number from a counter, and its later callbacks compare
 * it with the counter's current value, so a cancel or destroy that bumps the counter makes them
 * stale. Preloads are single-flight per placement and type: pendingPreloads holds demand blocked
 * by SDK init, a busy controller or a missing activity, preloadStartedKeys marks running attempts,
 * and the controller's idle, attempt-started and finished callbacks move keys between them. Mini
 * App preloads report per-type status to listeners, and submitRewardedAdsViewed reports watched
 * Mini App ads to the games backend.
 */
package com.dalsaLix.manager.ads.helper.reward

import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.google.firebase.analytics.FirebaseAnalytics
import com.dalsaLix.billing.domain.interactor.AiCreditsInteractor
import com.dalsaLix.fork.utils.Callbacks.Callback1
import com.dalsaLix.manager.ads.AdRewardedType
import com.dalsaLix.manager.ads.AdsFunnelTracker
import com.dalsaLix.manager.ads.AdsManager
import com.dalsaLix.manager.ads.cas.CasAdsManager
import com.dalsaLix.manager.ads.config.AdsConfigManager
import com.dalsaLix.manager.ads.helper.reward.cache.RewardedAdsCache
import com.dalsaLix.manager.ads.helper.reward.flow.FlowMode
import com.dalsaLix.manager.ads.helper.reward.flow.MiniAppShowContext
import com.dalsaLix.manager.ads.helper.reward.flow.RewardedAttemptKey
import com.dalsaLix.manager.ads.helper.reward.flow.RewardedFlowController
import com.dalsaLix.manager.ads.helper.reward.flow.RewardedFlowRequest
import com.dalsaLix.manager.ads.helper.reward.handler.RewardedAttemptHandler
import com.dalsaLix.manager.ads.helper.reward.handler.cas.CasInterstitialHandler
import com.dalsaLix.manager.ads.helper.reward.handler.cas.CasRewardedHandler
import com.dalsaLix.manager.ads.helper.reward.placement.AiRewardedPlacementStrategy
import com.dalsaLix.manager.ads.helper.reward.placement.DailyCheckInRewardedPlacementStrategy
import com.dalsaLix.manager.ads.helper.reward.placement.MiniAppRewardedPlacementStrategy
import com.dalsaLix.manager.ads.helper.reward.placement.PremiumDemoRewardedPlacementStrategy
import com.dalsaLix.manager.ads.helper.reward.placement.RewardedPlacementStrategy
import com.dalsaLix.manager.ads.helper.reward.planner.RewardedAttemptPlanner
import com.dalsaLix.manager.ads.reward.DailyCheckInAdRewardProvider
import com.dalsaLix.manager.ads.reward.PremiumDemoAdRewardProvider
import com.dalsaLix.manager.ads.reward.PremiumDemoRewardHelper
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.network.interceptor.integrity.IntegrityKeyManager
import com.dalsaLix.storage.data.network.interceptor.integrity.PlayIntegrityManager
import com.dalsaLix.storage.data.network.model.error.analyticsName
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.interactor.daily_checkin.DailyCheckInInteractor
import com.dalsaLix.storage.domain.interactor.games.GamesInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.advertisement.AdOutcomeReason
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.model.advertisement.AdsProvider
import com.dalsaLix.storage.domain.model.advertisement.isWebhookOnlyMode
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.model.analytics.adPlacementName
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.debug.SentryHelper
import com.dalsaLix.utils.extentions.common.isNetworkIssue
import com.dalsaLix.utils.extentions.common.showLooperToast
import com.dalsaLix.utils.helper.DeviceHelper
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.SerialDisposable
import io.sentry.SentryLevel
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.ApplicationLoader
import org.telegram.messenger.DispatchQueue
import org.telegram.messenger.FileLog
import org.telegram.messenger.R
import org.telegram.messenger.Utilities
import org.telegram.ui.LaunchActivity

/**
 * Static facade around [com.dalsaLix.manager.ads.helper.reward.flow.RewardedFlowController].
 *
 * All rewarded/interstitial show-flow orchestration lives in the controller;
 * this object owns only the static configuration, the per-process handler
 * registry, the per-placement strategy registry, the SDK init path,
 * diagnostics helpers, and the bridge callbacks the controller invokes back
 * into.
 */
object AdsRewardHelper : KoinComponent {

    /**
     * Set to true once refreshHandlers fills the handler map; a non-forced refresh rebuilds only
     * while this is false or the map is empty.
     */
    private var areHandlersBuilt = false

    /**
     * Describes a show or preload that is waiting for consent and SDK init, so a cancel, a
     * keep-loading notice or the init result can find it. Each wantInitAdSdk call that gets past
     * the in-progress checks replaces the current one in pendingInitRequest.
     */
    internal class PendingInitRequest(
        val placement: AdPlacement,
        val mode: FlowMode,
    ) {
        /**
         * True while this request's loading dialog is up; it is cleared before each
         * hideLoadingDialog call so the cancel path and the consent-form path do not both act on
         * the same dialog.
         */
        var isLoadingDialogShown: Boolean = false

        /**
         * Set by cancelPendingInitShow and read in the CAS init callback on another call path, so
         * a request cancelled during init does not start its flow once init succeeds.
         */
        @Volatile
        var cancelled: Boolean = false

        /**
         * Makes the keep-loading toast appear at most once for this pending request.
         */
        var keepLoadingNoticeShown: Boolean = false
    }

    /**
     * Koin resolves these delegates on first access, so the object can be loaded before the
     * dependency graph is ready, as long as no member that uses them is called.
     */
    private val aiInteractor: AiCreditsInteractor by inject()
    private val dailyCheckInInteractor: DailyCheckInInteractor by inject()
    private val gamesInteractor: GamesInteractor by inject()
    private val preferenceHelper: PreferenceHelper by inject()
    private val schedulersProvider: SchedulersProvider by inject()
    private val resourceManager: ResourceManager by inject()
    private val integrityKeyManager: IntegrityKeyManager by inject()
    private val playIntegrityManager: PlayIntegrityManager by inject()

    /** Tagged logger for this helper. */
    internal val taggedTimber = TaggedTimber("AdsRewardHelper")

    /**
     * A single queue, so integrity preparation, hardware attestation checks and posted integrity
     * work run one at a time, off the main thread, in submission order.
     */
    private val integrityQueue: DispatchQueue by lazy { DispatchQueue("integrityQueue") }

    /**
     * Holds in-flight reward submit subscriptions; each one removes itself when it completes, and
     * onDestroy clears (disposes) whatever is still running.
     */
    private val submitSubscriptions = CompositeDisposable()

    /**
     * The provider/type pairs that buildHandlers turns into handlers; newHandlerFor returns a
     * handler for both, so the map gets two entries.
     */
    private val OFFER_READINESS_KEYS: List<RewardedAttemptKey> = listOf(
        RewardedAttemptKey(AdsProvider.AdsProviderCas, AdRewardedType.REWARDED),
        RewardedAttemptKey(AdsProvider.AdsProviderCas, AdRewardedType.INTERSTITIAL),
    )

    /**
     * Set right after the CAS init call is issued, before its result arrives; wantInitAdSdk then
     * skips consent and goes straight to the flow. onDestroy resets it.
     */
    private val isAdsInitialized = AtomicBoolean()
    /**
     * True while the consent form is being loaded and shown; it blocks new wantInitAdSdk calls and
     * is cleared when initAdSdk runs.
     */
    private val isMobileAdsLoadingConsentForm = AtomicBoolean()
    /**
     * Guards the one-time init path in initAdSdk through getAndSet. It is reset on init failure,
     * on cancel, on destroy and by the controller through onNeedResetSdkInitState, so init can run
     * again.
     */
    private val isMobileAdsInitializeCalled = AtomicBoolean()
    /**
     * True from the consent form request until its dismissal callback; it blocks new init requests
     * in the meantime.
     */
    private val isAdConsentDialogShown = AtomicBoolean()
    /**
     * Serves as a lock for the consent-update phase of wantInitAdSdk; every branch of the consent
     * callbacks, and the force-hidden path, releases it.
     */
    private val isAdConsentUpdating = AtomicBoolean()
    /**
     * Init request generation counter. For example, a request takes id 3; a cancel increments the
     * counter to 4, so the consent or CAS callback that still carries 3 fails
     * isPendingAdSdkInitRequestActive and is ignored.
     */
    private val pendingAdSdkInitRequestId = AtomicInteger()

    @Volatile
    internal var pendingInitRequest: PendingInitRequest? = null

    /**
     * Loading callbacks of the request that is waiting on init. consumePendingLoadingCallbacks
     * hands them out once, either to the init result or to a cancel, so onCancel can fire only if
     * the init result has not consumed them first.
     */
    private var pendingLoadingCallbacks: AdsLoadingCallbacks? = null
    /**
     * One strategy per supported placement; any placement missing here is ignored by
     * preloadRewardedAd, isRewardedOfferReady and isMiniAppWebhookActiveFor.
     */
    private val strategies: Map<AdPlacement, RewardedPlacementStrategy> by lazy {
        mapOf(
            AdPlacement.AI_CREDITS to AiRewardedPlacementStrategy(
                aiInteractor,
                resourceManager,
                preferenceHelper
            ),
            AdPlacement.DAILY_CHECK_IN to DailyCheckInRewardedPlacementStrategy(
                adRewardProvider = DailyCheckInAdRewardProvider(dailyCheckInInteractor),
                preferenceHelper = preferenceHelper,
            ),
            AdPlacement.INTRO_DEMO_PREMIUM to PremiumDemoRewardedPlacementStrategy(
                PremiumDemoAdRewardProvider(),
                preferenceHelper
            ),
            AdPlacement.MINI_APP to MiniAppRewardedPlacementStrategy(preferenceHelper),
        )
    }
    /**
     * This same instance is passed to the controller, so refreshHandlers changes it in place with
     * clear and putAll, and the controller sees the new handlers; assigning a new map would not
     * reach the controller.
     */
    private val handlers: LinkedHashMap<RewardedAttemptKey, RewardedAttemptHandler> =
        LinkedHashMap()

    /**
     * The TTL is given as a lambda, so it follows the current adValidationLimit in the ads config
     * rather than a value captured at construction. Entries that leave the cache are reported
     * through trackRewardedCacheOutcome.
     */
    private val rewardedAdsCache = RewardedAdsCache(
        ttlMinutesProvider = { AdsConfigManager.adsConfig.adValidationLimit },
        onEntryGone = ::trackRewardedCacheOutcome,
    )

    /** Key of a preload demand: one placement and ad type. */
    internal class PreloadKey(val placement: AdPlacement, val type: AdRewardedType) {
        // Equality by placement and type lets ArrayDeque.contains/remove and HashSet lookups match
        // keys that were built separately, which the queue and the started-key set rely on.
        override fun equals(other: Any?): Boolean = other is PreloadKey
                && placement == other.placement && type == other.type

        // Consistent with equals: two keys with the same placement and type hash alike.
        override fun hashCode(): Int = placement.hashCode() * 31 + type.hashCode()
        override fun toString(): String = "PreloadKey(placement=$placement, type=$type)"
    }

    /** Preload work waiting for SDK init or a free controller (one entry per key). */
    internal val pendingPreloads: ArrayDeque<PreloadKey> = ArrayDeque()

    /** Armed after a failed CAS start, so that a later successful init resumes queued preloads. */
    internal val casRecoveryListener = AdsRewardHelperCasRecoveryListener()

    /** Keys whose preload has started and not finished yet. */
    private val preloadStartedKeys: HashSet<PreloadKey> = hashSetOf()

    /** Listener-scoped status routing from Mini App web requests to rewarded preloads. */
    private val miniAppPreloadSubscriptions = MiniAppPreloadSubscriptions()

    /**
     * Given to the controller so it can create a new handler for a key outside the shared map; it
     * returns null for any key newHandlerFor does not cover.
     */
    private val freshHandlerFactory: (RewardedAttemptKey) -> RewardedAttemptHandler? = ::newHandlerFor

    /**
     * Kept as a Lazy so that hasActiveRewardedShow and applyPlayIntegrityVerdictIfIdle can test
     * isInitialized() without creating the controller.
     */
    private val rewardedFlowControllerLazy: Lazy<RewardedFlowController> = lazy {
        // The forced refresh fills the shared handler map before the controller receives it.
        // Because force is true, refreshHandlers short-circuits before reading
        // rewardedFlowController, which would otherwise re-enter this lazy initializer.
        refreshHandlers(force = true, reason = "controller_init")
        // The callbacks feed controller events back into this object: SDK init reset, queue
        // draining on idle, and preload and show bookkeeping.
        RewardedFlowController(
            planner = RewardedAttemptPlanner(),
            strategies = strategies,
            handlers = handlers,
            schedulersProvider = schedulersProvider,
            resourceManager = resourceManager,
            integrityKeyManager = integrityKeyManager,
            onNeedResetSdkInitState = { isMobileAdsInitializeCalled.set(false) },
            rewardedCache = rewardedAdsCache,
            freshHandlerFactory = freshHandlerFactory,
            onControllerIdle = ::onControllerIdle,
            onPreloadAttemptStarted = ::onPreloadAttemptStarted,
            onPreloadFinished = ::onPreloadFinished,
            onShowFinished = ::onShowFinished,
        )
    }

    /**
     * Any read of this property creates the controller, including its forced handler build.
     */
    private val rewardedFlowController: RewardedFlowController by rewardedFlowControllerLazy

    /** Shared no-op error callback for silent preloads. */
    private val silentPreloadErrorCallback = Callback1<String> { }

    /**
     * Cancels a pending init show for [placement] and the active rewarded flow
     * when it belongs to [placement].
     */
    @JvmStatic
    fun cancelCurrentRewardedFlowIfPlacement(placement: AdPlacement) {
        // The pending init request is cancelled first because a show that is still waiting on SDK
        // init has no controller session yet to match the placement check below.
        cancelPendingInitShow(placement)
        if (rewardedFlowController.activeSessionPlacement != placement) return
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.d("cancelCurrentRewardedFlowIfPlacement() | placement: $placement")
        }
        // This is reached only when the controller's active session belongs to the given
        // placement; flows for other placements keep running.
        rewardedFlowController.cancelCurrentFlow()
    }

    /**
     * Affects only a NORMAL-mode pending request for the placement, so preload-only init
     * continues. It does not bump the request id, so SDK init goes on, but the cancelled flag
     * stops the flow from starting afterwards.
     */
    private fun cancelPendingInitShow(placement: AdPlacement) {
        val pending = pendingInitRequest
            ?.takeIf { it.placement == placement && it.mode == FlowMode.NORMAL }
            ?: return
        pending.cancelled = true
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.d("cancelPendingInitShow() | placement: $placement")
        }
        // The loading callbacks are dropped without calling onCancel, so the init result later
        // finds nothing to consume.
        pendingLoadingCallbacks = null
        if (pending.isLoadingDialogShown) {
            pending.isLoadingDialogShown = false
            LaunchActivity.instance?.hideLoadingDialog()
        }
    }

    /** Queues [key] for a later preload unless it is already queued. */
    private fun enqueuePreload(key: PreloadKey, reason: String) {
        // Duplicates are suppressed, so each key is queued once and keeps the position of its
        // first enqueue.
        if (!pendingPreloads.contains(key)) {
            pendingPreloads.addLast(key)
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.d("enqueuePreload($key) | reason=$reason")
            }
        }
    }

    /**
     * Runs once consent is resolved. A stale request id exits early. getAndSet lets only the first
     * call per init attempt start CAS; a later call while the flag is set does nothing and does
     * not start its own flow. By default, user notification on failure follows
     * needShowLoadingDialog.
     */
    private fun initAdSdk(
        hasUserConsent: Boolean,
        placement: AdPlacement,
        errorCallback: Callback1<String>,
        requestId: Int,
        needShowLoadingDialog: Boolean = true,
        adRewardedType: AdRewardedType? = null,
        loadingCallbacks: AdsLoadingCallbacks? = null,
        mode: FlowMode = FlowMode.NORMAL,
        miniAppContext: MiniAppShowContext? = null,
        notifyUserOnInitFailure: Boolean = needShowLoadingDialog,
    ) {
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.d("initAdSdk() | hasUserConsent: $hasUserConsent, placement: $placement, isMobileAdsInitializeCalled: ${isMobileAdsInitializeCalled.get()}")
        }
        if (!isPendingAdSdkInitRequestActive(requestId)) return
        // The consent form phase is over for this attempt, so new requests are no longer blocked
        // on the form flag (the init flag set below takes over).
        isMobileAdsLoadingConsentForm.set(false)
        // Without an activity nothing happens, and the init flag stays unset, so a later call can
        // try again.
        val activity = LaunchActivity.instance ?: return
        if (!isMobileAdsInitializeCalled.getAndSet(true)) {
            // Captured now so the CAS callback checks the request that was current when init
            // started, even if pendingInitRequest is cleared later.
            val pending = pendingInitRequest?.takeIf { it.placement == placement }
            // A request already cancelled gets no dialog. When pending is null, the dialog is
            // still shown, but no request tracks it.
            if (needShowLoadingDialog && pending?.cancelled != true) {
                // On cancel, cancelPendingAdSdkInitRequest returns true when it found loading
                // callbacks (and invoked their onCancel); the controller is then told not to pop
                // the back stack, and in the other case it is told to pop it.
                activity.showLoadingDialog(true) {
                    if (StorageGateway.isLogsEnabled) {
                        taggedTimber.d("initAdSdk() | onCancel loading dialog callback")
                    }
                    pending?.isLoadingDialogShown = false
                    val cancelledPendingRequest = cancelPendingAdSdkInitRequest()
                    rewardedFlowController.cancelCurrentFlow(
                        popBackStack = !cancelledPendingRequest,
                    )
                }
                pending?.isLoadingDialogShown = true
            }
            // Analytics and ad storage are always granted; ad user data and ad personalization
            // follow the consent result, for example DENIED for both when the consent update
            // failed.
            FirebaseAnalytics.getInstance(activity)
                .setConsent(
                    mapOf(
                        FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE to FirebaseAnalytics.ConsentStatus.GRANTED,
                        FirebaseAnalytics.ConsentType.AD_STORAGE to FirebaseAnalytics.ConsentStatus.GRANTED,
                        FirebaseAnalytics.ConsentType.AD_USER_DATA to if (hasUserConsent) FirebaseAnalytics.ConsentStatus.GRANTED else FirebaseAnalytics.ConsentStatus.DENIED,
                        FirebaseAnalytics.ConsentType.AD_PERSONALIZATION to if (hasUserConsent) FirebaseAnalytics.ConsentStatus.GRANTED else FirebaseAnalytics.ConsentStatus.DENIED,
                    )
                )
            // Published globally so other ads code can read the consent decision used for this
            // init.
            AdsManager.isUserConsentAccepted = hasUserConsent

            // The listener methods call onInitialized; a null failure message becomes an empty
            // string before it reaches errorCallback.
            CasAdsManager.ensureInitialized(activity, object : CasAdsManager.Listener {
                override fun onCasInitialized() = onInitialized(true, "")

                override fun onCasInitializationFailed(error: String?) = onInitialized(false, error ?: "")

                private fun onInitialized(success: Boolean, message: String) {
                    if (StorageGateway.isLogsEnabled) {
                        taggedTimber.d("onAdSdkInitializationComplete() | status: $success")
                    }
                    // A cancel or destroy during init has bumped the id, so the result is ignored,
                    // including the failure cleanup below.
                    if (!isPendingAdSdkInitRequestActive(requestId)) return
                    // The pending request is cleared and its callbacks consumed before either
                    // branch, so a later cancel neither finds this request nor calls onCancel for
                    // it.
                    clearPendingInitIfMatches(placement)
                    consumePendingLoadingCallbacks()

                    if (!success) {
                        // Resetting the guard lets the next wantInitAdSdk or initAdSdk call retry
                        // initialization.
                        isMobileAdsInitializeCalled.set(false)
                        activity.hideLoadingDialog()
                        if (notifyUserOnInitFailure) {
                            // Silent preloads pass notifyUserOnInitFailure = false, so a failed
                            // background init stays quiet.
                            errorCallback.invoke(message)
                        }
                        return
                    }

                    // A pending request cancelled during init must not start its flow.
                    if (pending?.cancelled == true) return
                    // Continues with the original arguments. isAdsInitialized is already true at
                    // this point, so the flow can proceed without another consent round.
                    startShowingRewardedFlow(
                        placement,
                        notifyUserOnInitFailure,
                        errorCallback,
                        adRewardedType,
                        loadingCallbacks,
                        activity,
                        mode = mode,
                        miniAppContext = miniAppContext,
                    )
                }
            })
            // Set synchronously after the init call, before the listener reports success or
            // failure.
            isAdsInitialized.set(true)
        }
    }

    /**
     * Logs the attestation and webhook/integrity debug switches that affect how rewards are
     * verified, tagged with the reason for the log.
     */
    private fun logRewardedDebugOptions(reason: String) {
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.d("debugOptions() | reason: $reason, attestation: ${preferenceHelper.hardwareAttestationStatus}, webhookOnly: ${isWebhookOnlyMode(preferenceHelper)}, forceWebhookOnly: ${preferenceHelper.isForceWebhookOnlyDebug}, forcePlayIntegrity: ${preferenceHelper.isForcePlayIntegrityDebug}, playIntegrityReady: ${preferenceHelper.isPlayIntegrityReady}")
        }
    }

    /**
     * The id is invalidated first, so consent and CAS callbacks still in flight become stale
     * before the controller and the state they would touch are torn down.
     */
    @JvmStatic
    fun onDestroy() {
        if (StorageGateway.isLogsEnabled) taggedTimber.d("onDestroy()")

        invalidatePendingAdSdkInitRequest()
        rewardedFlowController.onDestroy(true)
        resetPendingAdSdkInitState()
        isAdsInitialized.set(false)
        pendingInitRequest = null
        pendingLoadingCallbacks = null

        // Cached ads are dropped with a reason; the cache reports each dropped entry through
        // trackRewardedCacheOutcome.
        rewardedAdsCache.clear(reason = "on_destroy")

        // All preload bookkeeping and listener routing is reset, and running reward submits are
        // disposed.
        pendingPreloads.clear()
        preloadStartedKeys.clear()
        miniAppPreloadSubscriptions.clear()
        submitSubscriptions.clear()
    }

    /** Marks a preload as finished and reports its outcome to MiniApp listeners. */
    internal fun onPreloadFinished(placement: AdPlacement, type: AdRewardedType, reason: String) {
        // The started key is removed for every placement, so a later preloadRewardedAd can start
        // the same key again; only Mini App preloads are reported to listeners.
        val key = PreloadKey(placement, type)
        preloadStartedKeys.remove(key)
        if (placement != AdPlacement.MINI_APP) return
        val status: String
        val terminalReason: String?
        when {
            reason == "preloaded" -> {
                status = "loaded"
                terminalReason = null
            }

            reason == "all_attempts_failed" -> {
                status = "failed"
                terminalReason = "no_fill"
            }

            reason == "promoted_to_normal" ||
                    reason.startsWith("cancelled_") ||
                    reason.startsWith("preempted_") ||
                    reason.startsWith("miniapp_preload_cancel:") -> {
                status = "failed"
                terminalReason = "cancelled"
            }

            else -> {
                status = "failed"
                terminalReason = "sdk_dormant_failed"
            }
        }
        // The returned count of notified entries is used only to decide whether to log.
        val listenerCount = miniAppPreloadSubscriptions.onFinished(
            type = type,
            status = status,
            detail = terminalReason,
        )
        if (listenerCount != 0 && StorageGateway.isLogsEnabled) {
            taggedTimber.d("onPreloadFinished | type=$type reason=$reason → status=$status terminal=$terminalReason entries=$listenerCount")
        }
    }

    /** A MiniApp ad showed — queue the same-type successor preload. */
    internal fun onShowFinished(placement: AdPlacement, type: AdRewardedType, reason: String) {
        // Only Mini App shows trigger a refill. The key is queued rather than started, so
        // onControllerIdle picks it up once the controller frees up.
        if (placement != AdPlacement.MINI_APP) return
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.d("onShowFinished | placement=$placement type=$type reason=$reason — queue refill")
        }
        enqueuePreload(PreloadKey(placement, type), "refill_after_$reason")
    }

    /** Begin rewarded preloads and report one listener-scoped result per requested type. */
    @JvmStatic
    fun preloadMiniAppAds(
        activity: LaunchActivity,
        types: Set<AdRewardedType>,
        requestId: String?,
        listener: MiniAppPreloadStatusListener,
    ) {
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.d("preloadMiniAppAds | types=$types reqId=$requestId")
        }
        // Each type is handled on its own; a cache hit is reported at once, and no subscription or
        // preload is made for that type.
        for (type in types) {
            if (hasCachedRewardedAd(AdPlacement.MINI_APP, type)) {
                listener.onPreloadStatus(type, "cache_hit", null, requestId)
                continue
            }
            val key = PreloadKey(AdPlacement.MINI_APP, type)
            val alreadyPreloading = key in preloadStartedKeys
            // A false result marks a duplicate subscription, which is only logged; the preload
            // check below still runs for that type.
            if (!miniAppPreloadSubscriptions.add(type, requestId, listener, alreadyPreloading)) {
                if (StorageGateway.isLogsEnabled) {
                    taggedTimber.d("preloadMiniAppAds | duplicate suppressed | type=$type reqId=$requestId")
                }
            }
            // When a preload for the type is already running, the subscription just added receives
            // its result through onPreloadFinished.
            if (alreadyPreloading) continue
            preloadRewardedAd(AdPlacement.MINI_APP, type)
        }
    }

    /** Starts or queues a single-flight preload for [placement]. */
    @JvmStatic
    fun preloadRewardedAd(placement: AdPlacement, adRewardedType: AdRewardedType?) {
        // Placements without a strategy are ignored.
        val strategy = strategies[placement] ?: return
        // With no type given, the strategy's first type in config order is used, falling back to
        // REWARDED when the order is empty.
        val type = adRewardedType ?: defaultPreloadType(strategy)
        if (hasCachedRewardedAd(placement, type)) {
            if (StorageGateway.isLogsEnabled) taggedTimber.d("preloadRewardedAd($placement, $type) | already warm")
            return
        }
        val key = PreloadKey(placement, type)
        // Single-flight per placement/type: a second request for a key that is still running
        // returns without queueing.
        if (key in preloadStartedKeys) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.d("preloadRewardedAd($placement, $type) | already in progress")
            }
            return
        }
        tryStartOrQueueRewardedPreload(key)
    }

    /**
     * A non-forced refresh is skipped while a session is active, so handlers in use are not
     * destroyed under it.
     */
    private fun refreshHandlers(
        force: Boolean = false,
        reason: String,
    ) {
        if (!force && rewardedFlowController.hasActiveSession) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.d("refreshHandlers() | skipped: active_session | reason: $reason")
            }
            return
        }

        // A non-forced refresh rebuilds only when the handlers were never built or the map is
        // empty; repeated start_flow refreshes normally keep the existing handlers.
        if (force || !areHandlersBuilt || handlers.isEmpty()) {
            // Old handlers are destroyed before the map is cleared, so none of them is lost
            // without being released.
            handlers.values.forEach { it.destroy() }
            handlers.clear()
            handlers.putAll(buildHandlers())
            areHandlersBuilt = true
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.d("refreshHandlers() | reason: $reason, keys: ${handlers.keys}")
            }
        }
    }

    /** Releases all MiniApp rewarded demand owned by [listener]. */
    @JvmStatic
    fun releaseMiniAppPreloadListener(listener: MiniAppPreloadStatusListener, reason: String) {
        // The types returned are those the removal left without any listener; when the set is
        // empty, other listeners still want every type, and nothing is cancelled.
        val orphaned = miniAppPreloadSubscriptions.remove(listener)
        if (orphaned.isEmpty()) return
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.d("releaseMiniAppPreloadListener | reason=$reason orphaned=$orphaned")
        }
        for (type in orphaned) {
            // Queued preloads for the orphaned types are dropped, so they never start.
            pendingPreloads.remove(PreloadKey(AdPlacement.MINI_APP, type))
        }
        // The running preload is cancelled only if its type is orphaned. Its key is removed from
        // the started set first, and the "miniapp_preload_cancel:" reason makes onPreloadFinished
        // report it as cancelled.
        val active = rewardedFlowController.activePreloadType(AdPlacement.MINI_APP)
        if (active != null && active in orphaned) {
            preloadStartedKeys.remove(PreloadKey(AdPlacement.MINI_APP, active))
            rewardedFlowController.cancelCurrentFlow(
                cancelReason = "miniapp_preload_cancel:$reason",
                invokeCancel = true,
            )
        }
    }

    /**
     * The controller's own session is checked first. Otherwise a NORMAL, uncancelled pending init
     * request for the placement qualifies, but only once.
     */
    private fun shouldNotifyAdKeepsLoading(placement: AdPlacement): Boolean {
        if (rewardedFlowController.markKeepLoadingNoticeShown(placement)) return true
        val pending = pendingInitRequest
            ?.takeIf { it.placement == placement && it.mode == FlowMode.NORMAL && !it.cancelled }
            ?: return false
        if (pending.keepLoadingNoticeShown) return false
        pending.keepLoadingNoticeShown = true

        if (StorageGateway.isLogsEnabled) {
            taggedTimber.d("notifyAdKeepsLoadingIfNeeded() | pending init | placement: $placement")
        }
        return true
    }

    /**
     * Public start entry. Warms up Play Integrity for normal flows, refreshes the
     * handlers and hands a [RewardedFlowRequest] to [RewardedFlowController.start].
     */
    @JvmStatic
    @JvmOverloads
    fun startShowingRewardedFlow(
        placement: AdPlacement,
        needShowLoadingDialog: Boolean,
        errorCallback: Callback1<String>,
        adRewardedType: AdRewardedType? = null,
        loadingCallbacks: AdsLoadingCallbacks? = null,
        activity: LaunchActivity? = null,
        failFastIfNoCache: Boolean = false,
        mode: FlowMode = FlowMode.NORMAL,
        miniAppContext: MiniAppShowContext? = null,
    ) {
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.d("startShowingRewardedFlow() | placement: $placement, adRewardedType: $adRewardedType, mode: $mode, failFastIfNoCache: $failFastIfNoCache, rewardedAdsProviders: ${AdsConfigManager.adsConfig.rewardedAdsProviders}")
        }
        // Without any activity the call returns silently, and errorCallback is not invoked.
        val activityToUse = activity ?: LaunchActivity.instance ?: return
        // Only user-facing flows touch Play Integrity: any pending verdict is applied while the
        // controller is idle, then preparation is queued off the main thread.
        if (mode == FlowMode.NORMAL) {
            applyPlayIntegrityVerdictIfIdle()
            warmUpPlayIntegrityForReward()
        }
        // Skipped when a session is active; see refreshHandlers.
        refreshHandlers(reason = "start_flow")
        logRewardedDebugOptions(reason = "start_flow")
        // The controller owns the rest of the flow from here: planning attempts, showing ads,
        // handling failures and calling back into this object.
        rewardedFlowController.start(
            RewardedFlowRequest(
                placement = placement,
                shouldShowLoading = needShowLoadingDialog,
                errorCallback = errorCallback,
                adRewardedType = adRewardedType,
                loadingCallbacks = loadingCallbacks,
                activity = activityToUse,
                mode = mode,
                failFastIfNoCache = failFastIfNoCache,
                miniAppContext = miniAppContext,
            )
        )
    }

    /** Starts a normal rewarded flow for a mini app. */
    @JvmStatic
    fun startMiniAppRewardedFlow(
        placement: AdPlacement,
        needShowLoadingDialog: Boolean,
        errorCallback: Callback1<String>,
        adRewardedType: AdRewardedType?,
        loadingCallbacks: AdsLoadingCallbacks?,
        activity: LaunchActivity?,
        failFastIfNoCache: Boolean,
        miniAppContext: MiniAppShowContext?,
    ) {
        // Always runs in NORMAL mode, so the Play Integrity steps in startShowingRewardedFlow also
        // apply to Mini App shows.
        startShowingRewardedFlow(
            placement = placement,
            needShowLoadingDialog = needShowLoadingDialog,
            errorCallback = errorCallback,
            adRewardedType = adRewardedType,
            loadingCallbacks = loadingCallbacks,
            activity = activity,
            failFastIfNoCache = failFastIfNoCache,
            mode = FlowMode.NORMAL,
            miniAppContext = miniAppContext,
        )
    }

    /**
     * Returns `true` if the MiniApp strategy would use webhook-only mode for an ad
     * from [adSource] with [miniAppContext].
     */
    @JvmStatic
    fun isMiniAppWebhookActiveFor(
        adSource: String?,
        miniAppContext: MiniAppShowContext?,
    ): Boolean {
        // A blank source or a missing Mini App context means webhook-only mode is never reported.
        if (adSource.isNullOrBlank() || miniAppContext == null) return false
        // Only the CAS provider is checked.
        if (!adSource.equals(AdsProvider.AdsProviderCas.rawName, ignoreCase = true)) return false
        val strategy = strategies[AdPlacement.MINI_APP] ?: return false
        // A throwaway request is built only to query the strategy; its silent error callback is
        // never used to show anything.
        return strategy.isWebhookOnlyMode(
            RewardedFlowRequest(
                placement = AdPlacement.MINI_APP,
                shouldShowLoading = false,
                errorCallback = silentPreloadErrorCallback,
                miniAppContext = miniAppContext,
            ),
        )
    }

    /**
     * Only a request for the same placement is cleared, so an init result for one placement does
     * not drop another placement's pending request.
     */
    internal fun clearPendingInitIfMatches(placement: AdPlacement) {
        if (pendingInitRequest?.placement == placement) {
            pendingInitRequest = null
        }
    }

    /**
     * Validates the inputs, posts a watched-ad report to the games backend and delivers exactly
     * one of onSuccess or onFailure on the UI scheduler, except for result kinds other than
     * Success and Error, which call neither.
     */
    @JvmStatic
    fun submitRewardedAdsViewed(
        adProvider: String?,
        gameId: String?,
        placement: String?,
        customData: String?,
        onSuccess: Runnable,
        onFailure: Callback1<String>,
    ) {
        val submitTimber = TaggedTimber("MiniAppAds submit")
        // Invalid input is reported to Sentry as a warning and fails at once, without a network
        // call.
        if (gameId.isNullOrBlank() || placement.isNullOrBlank()) {
            if (StorageGateway.isLogsEnabled) {
                submitTimber.timber.e("${submitTimber.tagPrefix} submitRewardedAdsViewed rejected — empty gameId/placement (gameId=$gameId placement=$placement)")
            }
            reportMiniAppSubmitNotSent("empty_game_or_placement", gameId)
            onFailure.invoke("empty_game_or_placement")
            return
        }
        if (adProvider.isNullOrBlank()) {
            if (StorageGateway.isLogsEnabled) {
                submitTimber.timber.e("${submitTimber.tagPrefix} submitRewardedAdsViewed rejected — empty provider (gameId=$gameId placement=$placement)")
            }
            reportMiniAppSubmitNotSent("empty_provider", gameId)
            onFailure.invoke("empty_provider")
            return
        }
        // Lowercased with Locale.ROOT so that, for example, "CAS" becomes "cas" whatever the
        // device locale's casing rules are.
        val provider = adProvider.lowercase(Locale.ROOT)
        // Converted to whole seconds with truncation; for example, 12,345 ms becomes 12.
        val watchedAt = TimeUnit.MILLISECONDS.toSeconds(now())
        if (StorageGateway.isLogsEnabled) {
            submitTimber.timber.d("${submitTimber.tagPrefix} submitRewardedAdsViewed | provider=$provider gameId=$gameId placement=$placement watchedAt=$watchedAt customData.len=${customData?.length ?: 0}")
        }
        // The wrapper exists before subscribe, so the callbacks' release lambda can refer to the
        // exact object that is added to submitSubscriptions below.
        val disposable = SerialDisposable()
        val release = { submitSubscriptions.remove(disposable) }
        disposable.set(
            gamesInteractor.submitRewardedAdsViewed(gameId, placement, provider, watchedAt, customData)
                .observeOn(schedulersProvider.ui())
                .subscribe({ result ->
                    try {
                        when (result) {
                            is Result.Success<*> -> {
                                if (StorageGateway.isLogsEnabled) {
                                    submitTimber.timber.d("${submitTimber.tagPrefix} submitRewardedAdsViewed | 2xx")
                                }
                                onSuccess.run()
                            }

                            is Result.Error<*> -> {
                                // The error status name is computed once and used in both the
                                // Sentry tags and the failure string.
                                val errorStatus = result.error.status.analyticsName()
                                if (StorageGateway.isLogsEnabled) {
                                    submitTimber.timber.e("${submitTimber.tagPrefix} submitRewardedAdsViewed | error: ${result.error}")
                                }
                                // Network failures skip Sentry; only responses the backend
                                // actually rejected are captured as issues.
                                if (!result.error.isNetworkIssue()) {
                                    SentryHelper.captureIssue(
                                        "mini_app_reward_submit_rejected",
                                        "Mini-app ad watched but the games backend rejected the reward",
                                        buildMap<String, String> {
                                            put("ad_provider", provider)
                                            put("game_id", gameId)
                                            put("error_status", errorStatus)
                                            result.error.code?.let { put("error_code", it.toString()) }
                                        },
                                        result.error.originThrowable,
                                    )
                                }
                                // For example, a rejection whose status name is X reaches the
                                // caller as "submit_rejected:X".
                                onFailure.invoke("submit_rejected:$errorStatus")
                            }

                            else -> {}
                        }
                    } finally {
                        // Runs even if onSuccess or onFailure throws, so the finished subscription
                        // always leaves submitSubscriptions.
                        release()
                    }
                }, { throwable ->
                    try {
                        if (StorageGateway.isLogsEnabled) {
                            submitTimber.timber.e(throwable, "${submitTimber.tagPrefix} submitRewardedAdsViewed | throwable")
                        }
                        FileLog.e(throwable)
                        // The failure string carries only the exception's simple class name, for
                        // example "submit_error:IOException".
                        onFailure.invoke("submit_error:${throwable.javaClass.simpleName}")
                    } finally {
                        release()
                    }
                })
        )
        submitSubscriptions.add(disposable)
    }

    /**
     * Called by the cache when an entry leaves it; entries without a placement are not tracked.
     */
    internal fun trackRewardedCacheOutcome(
        key: RewardedAttemptKey,
        placement: AdPlacement?,
        ageMs: Long,
        reason: AdOutcomeReason,
        adSource: String?,
    ) {
        val place = placement ?: return
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.d("cacheOutcome() | placement: $place, provider: ${key.provider.rawName}, reason: ${reason.rawName}, ageMs: $ageMs, adSource: $adSource")
        }
        // triggeredAt receives the entry's age in ms, and isShown is true only for the SHOWN
        // reason.
        AnalyticsManager.trackEvent(
            AnalyticsEvent.AdOutcome(
                adPlacement = place,
                source = key.provider.rawName,
                reason = reason,
                triggeredAt = ageMs,
                isShown = reason == AdOutcomeReason.SHOWN,
                adSource = adSource,
            )
        )
    }

    /** The user accepted the rewarded offer. */
    @JvmStatic
    fun trackRewardedOfferAccepted(
        placement: AdPlacement,
        analyticsName: String = adPlacementName(placement),
    ) {
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.d("trackRewardedOfferAccepted() | placement: $analyticsName")
        }
        // Goes through the funnel tracker rather than AnalyticsManager directly, using the
        // analytics name, which defaults to the placement's standard name.
        AdsFunnelTracker.track(
            AnalyticsEvent.RewardedOfferAccepted(placement = analyticsName)
        )
    }

    /**
     * The rewarded offer was shown to the user; reports whether an ad is already
     * cached for it.
     *
     * @param placement the business placement.
     * @param analyticsName the placement name reported with the event.
     */
    @JvmStatic
    @JvmOverloads
    fun trackRewardedOfferShown(
        placement: AdPlacement,
        analyticsName: String = adPlacementName(placement),
    ) {
        // Readiness is computed when the event is tracked, using the strict cache check in
        // isRewardedOfferReady.
        val isReady = isRewardedOfferReady(placement)
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.d("trackRewardedOfferShown() | placement: $analyticsName, isReady: $isReady")
        }
        AdsFunnelTracker.track(
            AnalyticsEvent.RewardedOfferShown(
                placement = analyticsName,
                isReady = isReady,
            )
        )
    }

    /**
     * Checks are made in order: an already cached ad returns; an SDK that must be driven queues
     * the key and starts a silent init; an active session queues the key; a missing activity
     * queues the key; otherwise a PRELOAD_ONLY flow starts now.
     */
    private fun tryStartOrQueueRewardedPreload(
        key: PreloadKey,
        activity: LaunchActivity? = null,
    ) {
        fun enqueue(reason: String) = enqueuePreload(key, reason)

        if (hasCachedRewardedAd(key.placement, key.type)) {
            if (StorageGateway.isLogsEnabled) taggedTimber.d("tryStartOrQueueRewardedPreload($key) | already warm")
            return
        }
        // The key is queued before init, so the demand survives even if init is rejected or fails.
        if (shouldDriveSdkInitialize()) {
            enqueue("awaiting_sdk_init")
            // When it succeeds, this init starts a PRELOAD_ONLY flow for the same key, and
            // onPreloadAttemptStarted then removes the queued copy.
            wantInitAdSdk(
                placement = key.placement,
                errorCallback = silentPreloadErrorCallback,
                adRewardedType = key.type,
                loadingCallbacks = null,
                flowMode = FlowMode.PRELOAD_ONLY,
                silentInit = true,
            )
            return
        }
        // Only one controller session runs at a time, so the preload waits for onControllerIdle.
        if (rewardedFlowController.hasActiveSession) {
            enqueue("controller_busy")
            return
        }
        val resolved = activity ?: LaunchActivity.instance ?: run {
            enqueue("no_activity"); return
        }
        // Handlers are refreshed before the start, unless a session is active, which the check
        // above has already ruled out.
        refreshHandlers(reason = "preload_${key.placement}")
        logRewardedDebugOptions("preload_${key.placement}")
        // Preload flows show no loading UI and report errors to the no-op callback; results arrive
        // through the preload callbacks wired into the controller.
        rewardedFlowController.start(
            RewardedFlowRequest(
                placement = key.placement,
                shouldShowLoading = false,
                errorCallback = silentPreloadErrorCallback,
                adRewardedType = key.type,
                loadingCallbacks = null,
                activity = resolved,
                mode = FlowMode.PRELOAD_ONLY,
            )
        )
    }

    /**
     * Initializes the ads SDK after gathering user consent, then continues with
     * the requested flow. With [silentInit] no loading dialog is shown.
     */
    @JvmStatic
    fun wantInitAdSdk(
        placement: AdPlacement,
        errorCallback: Callback1<String>,
        adRewardedType: AdRewardedType? = null,
        loadingCallbacks: AdsLoadingCallbacks? = null,
        flowMode: FlowMode = FlowMode.NORMAL,
        silentInit: Boolean = false,
        miniAppContext: MiniAppShowContext? = null,
    ) {
        // Entry point for any flow that may need the SDK. Order matters: an already initialized
        // SDK goes straight to the flow, an init in progress rejects the call, and otherwise
        // consent is gathered and init is chained on.
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.d("wantInitAdSdk() | placement: $placement, adRewardedType: $adRewardedType, flowMode: $flowMode, silentInit: $silentInit, isAdsInitialized: ${isAdsInitialized.get()}")
        }
        // Without an activity, nothing happens and no callback is invoked.
        val activity = LaunchActivity.instance ?: return
        // With the SDK already initialized, a silent init maps to a flow without a loading dialog.
        if (isAdsInitialized.get()) {
            startShowingRewardedFlow(
                placement = placement,
                needShowLoadingDialog = !silentInit,
                errorCallback = errorCallback,
                adRewardedType = adRewardedType,
                loadingCallbacks = loadingCallbacks,
                mode = flowMode,
                miniAppContext = miniAppContext,
            )
            return
        }
        // Any consent form, init or consent dialog still in progress rejects the new request
        // through onInitRejected, so two inits never interleave.
        if (isMobileAdsLoadingConsentForm.get()
            || isMobileAdsInitializeCalled.get()
            || isAdConsentDialogShown.get()
        ) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.d("wantInitAdSdk() | rejected: init_in_progress | placement: $placement")
            }
            loadingCallbacks?.onInitRejected?.invoke()
            return
        }
        // getAndSet closes the race between the checks above and a concurrent caller; each branch
        // of the consent callbacks below releases the flag.
        if (isAdConsentUpdating.getAndSet(true)) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.d("wantInitAdSdk() | rejected: init_in_progress | placement: $placement")
            }
            loadingCallbacks?.onInitRejected?.invoke()
            return
        }
        // Stored so that either a cancel or the init result can consume them.
        pendingLoadingCallbacks = loadingCallbacks
        // The new id makes any earlier request's callbacks stale.
        val requestId = nextPendingAdSdkInitRequestId()
        if (flowMode == FlowMode.NORMAL) warmUpPlayIntegrityForReward()
        // Replaces any previous pending request; the local copy is what the dialog and consent
        // callbacks below update.
        val pendingInitRequest = PendingInitRequest(placement, flowMode)
        this.pendingInitRequest = pendingInitRequest
        // Skip the consent form when the consent dialog is force hidden for this placement.
        if (isForceHiddenConsentDialogFor(placement)) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.d("force hidden consent dialog")
            }
            // Consent is treated as given and no dialog is shown. The updating flag is released
            // right after initAdSdk returns, since no asynchronous consent step follows.
            initAdSdk(
                hasUserConsent = true,
                placement = placement,
                errorCallback = errorCallback,
                requestId = requestId,
                needShowLoadingDialog = false,
                adRewardedType = adRewardedType,
                loadingCallbacks = loadingCallbacks,
                mode = flowMode,
                miniAppContext = miniAppContext,
                notifyUserOnInitFailure = !silentInit,
            )
            isAdConsentUpdating.set(false)
            return
        }
        // The cancel handler matches the one in initAdSdk: it invalidates the request, resets the
        // init flags, fires onCancel if callbacks were waiting, and tells the controller whether
        // to pop the back stack.
        if (!silentInit) {
            activity.showLoadingDialog(true) {
                if (StorageGateway.isLogsEnabled) {
                    taggedTimber.d("wantInitAdSdk() | onCancel loading dialog callback")
                }
                pendingInitRequest.isLoadingDialogShown = false
                val cancelledPendingRequest = cancelPendingAdSdkInitRequest()
                rewardedFlowController.cancelCurrentFlow(
                    popBackStack = !cancelledPendingRequest,
                )
            }
            pendingInitRequest.isLoadingDialogShown = true
        }

        // Default parameters: no debug geography or test device settings are applied.
        val params = ConsentRequestParameters.Builder().build()
        val consentInformation = UserMessagingPlatform.getConsentInformation(activity)
        consentInformation.requestConsentInfoUpdate(
            /* activity = */
            activity,
            /* params = */
            params, {
                // The consent information state was updated.
                val isConsentFormAvailable = consentInformation.isConsentFormAvailable
                // canRequestAds decides both whether the form is needed and, in the no-form
                // branch, the consent passed to init.
                val canRequestAds = consentInformation.canRequestAds()

                // Fetch the privacy options requirement status, after User Messaging
                // Platform successfully receives the latest consent information from the
                // server.
                val privacyOptionsRequirementStatus =
                    consentInformation.privacyOptionsRequirementStatus
                if (StorageGateway.isLogsEnabled) {
                    taggedTimber.d("requestConsentInfoUpdate() | isConsentFormAvailable: $isConsentFormAvailable, canRequestAds: $canRequestAds, privacyStatus: $privacyOptionsRequirementStatus")
                }
                // A stale request skips init but still releases the updating flag below.
                if (isPendingAdSdkInitRequestActive(requestId)) {
                    // Show the consent form when it is required.
                    if (!canRequestAds && isConsentFormAvailable && privacyOptionsRequirementStatus == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
                        // Blocks new init requests while the consent form is loading.
                        isMobileAdsLoadingConsentForm.set(true)
                        // The loading dialog is hidden before the consent form takes the screen.
                        if (pendingInitRequest.isLoadingDialogShown) {
                            pendingInitRequest.isLoadingDialogShown = false
                            activity.hideLoadingDialog()
                        }
                        // The dismissal callback runs init with the consent state read after the
                        // form, and then clears the dialog flag whether or not the request is
                        // still active.
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                            activity
                        ) { _ ->
                            if (isPendingAdSdkInitRequestActive(requestId)) {
                                // Consent has been gathered; initialize with the resulting consent.
                                initAdSdk(
                                    hasUserConsent = consentInformation.canRequestAds(),
                                    placement = placement,
                                    errorCallback = errorCallback,
                                    requestId = requestId,
                                    needShowLoadingDialog = !silentInit,
                                    adRewardedType = adRewardedType,
                                    loadingCallbacks = loadingCallbacks,
                                    mode = flowMode,
                                    miniAppContext = miniAppContext,
                                )
                            }
                            isAdConsentDialogShown.set(false)
                        }
                        // Set after the form call returns, to block new init requests until the
                        // form is dismissed.
                        isAdConsentDialogShown.set(true)
                    } else {
                        // No form is needed, so init runs at once with the current canRequestAds
                        // value.
                        initAdSdk(
                            hasUserConsent = consentInformation.canRequestAds(),
                            placement = placement,
                            errorCallback = errorCallback,
                            requestId = requestId,
                            needShowLoadingDialog = !silentInit,
                            adRewardedType = adRewardedType,
                            loadingCallbacks = loadingCallbacks,
                            mode = flowMode,
                            miniAppContext = miniAppContext,
                        )
                    }
                }
                // Released on every success path, whether or not init ran, so later wantInitAdSdk
                // calls are not blocked.
                isAdConsentUpdating.set(false)

            }, { requestConsentError ->
                if (StorageGateway.isLogsEnabled) {
                    taggedTimber.d("wantInitAdSdk() | requestConsentError: ${requestConsentError.message}")
                }
                // A failed consent update is tracked together with VPN and network state, then
                // init still runs with consent denied and no dialog; the user hears of an init
                // failure only for non-silent requests.
                if (isPendingAdSdkInitRequestActive(requestId)) {
                    AnalyticsManager.trackEvent(
                        AnalyticsEvent.ThirdsPartAdsUserConsentFailed(
                            adsErrorCode = requestConsentError.errorCode,
                            error = requestConsentError.message,
                            isVpnActive = DeviceHelper.isVpnActive(),
                            isNetworkAvailable = ApplicationLoader.isNetworkOnline(),
                        )
                    )
                    // Consent update failed: initialize without user consent.
                    initAdSdk(
                        hasUserConsent = false,
                        placement = placement,
                        errorCallback = errorCallback,
                        requestId = requestId,
                        needShowLoadingDialog = false,
                        adRewardedType = adRewardedType,
                        loadingCallbacks = loadingCallbacks,
                        mode = flowMode,
                        miniAppContext = miniAppContext,
                        notifyUserOnInitFailure = !silentInit,
                    )
                }
                isAdConsentUpdating.set(false)
            })
    }

    /**
     * Only CAS rewarded and CAS interstitial keys get handlers; every other key yields null, which
     * buildHandlers skips and the controller's fresh-handler factory passes on as null.
     */
    internal fun newHandlerFor(key: RewardedAttemptKey): RewardedAttemptHandler? = when {
        key.provider == AdsProvider.AdsProviderCas && key.type == AdRewardedType.REWARDED ->
            CasRewardedHandler(managerIdProvider = { "com.dalsaLix.android" })

        key.provider == AdsProvider.AdsProviderCas && key.type == AdRewardedType.INTERSTITIAL ->
            CasInterstitialHandler(managerIdProvider = { "com.dalsaLix.android" })

        else -> null
    }

    @JvmStatic
    fun isAdsSDKNeedInitialize(): Boolean {
        return !isAdsInitialized.get()
    }

    /** Whether [RewardedFlowController] currently owns an active session. */
    @JvmStatic
    fun hasActiveRewardedFlow(): Boolean = rewardedFlowController.hasActiveSession

    /** Whether the rewarded flow must drive SDK initialization itself. */
    @JvmStatic
    fun shouldDriveSdkInitialize(): Boolean {
        // Initialization is driven from here only while AdsManager is stopped and this helper has
        // not yet issued its own init.
        return AdsManager.isStopped && isAdsSDKNeedInitialize()
    }

    /**
     * Whether [RewardedFlowController] has an active show session; `false` while
     * the controller has not been created yet.
     */
    @JvmStatic
    fun hasActiveRewardedShow(): Boolean =
        rewardedFlowControllerLazy.isInitialized() && rewardedFlowController.hasActiveShowSession

    /** Provider `rawName` of the active rewarded flow session, if any. */
    @JvmStatic
    fun getActiveRewardedFlowProviderRawName(): String? =
        rewardedFlowController.activeSessionProviderRawName

    /** Runs [work] on the integrity queue, off the main thread. */
    @JvmStatic
    fun postIntegrityWork(work: Runnable) {
        // Work shares the queue with integrity preparation, so it runs after any preparation
        // already queued.
        integrityQueue.postRunnable(work)
    }

    /**
     * Posted to the queue, so callers on the main thread do not wait for integrity preparation.
     */
    private fun warmUpPlayIntegrityForReward() {
        integrityQueue.postRunnable {
            playIntegrityManager.prepareIfNeeded()
        }
    }

    /**
     * A running session is left undisturbed, and an uncreated controller counts as idle without
     * being created.
     */
    private fun applyPlayIntegrityVerdictIfIdle() {
        val controllerBusy = rewardedFlowControllerLazy.isInitialized() &&
            rewardedFlowController.hasActiveSession
        if (controllerBusy) return
        playIntegrityManager.applyPendingWarmUp()
    }

    // At most once a day while a demo premium reward waits for Play Integrity
    // on a webhook-only device.
    private fun shouldWarmUpForDemoClaim(): Boolean =
        PremiumDemoRewardHelper.hasPendingIntegrityReward() &&
            preferenceHelper.hardwareAttestationStatus.isWebhookOnly &&
            !preferenceHelper.isPlayIntegrityReady &&
            abs(System.currentTimeMillis() - preferenceHelper.playIntegrityClaimWarmUpTime) >=
            86_400_000L

    /**
     * Process start: checks hardware attestation off the main thread, warms up
     * Play Integrity for a pending demo claim and fetches the ads config while
     * ads are stopped.
     */
    @JvmStatic
    fun onCreate() {
        // Integrity start-up runs on the calling thread; the attestation check and the demo
        // warm-up hop to the global queue and then to the integrity queue.
        playIntegrityManager.onProcessStart()
        Utilities.globalQueue.postRunnable {
            integrityQueue.postRunnable {
                integrityKeyManager.checkHardwareAttestationIfNeeded()

                // A warm-up runs at most once per 86,400,000 ms (24 hours) of wall-clock time,
                // measured as an absolute difference, so a clock set backwards also waits a full
                // day.
                if (shouldWarmUpForDemoClaim()) {
                    // Record the attempt before warming up so it is not repeated on every start.
                    preferenceHelper.playIntegrityClaimWarmUpTime = System.currentTimeMillis()
                    playIntegrityManager.prepareIfNeeded()
                    // The verdict and the claim are handled back on the UI thread; if integrity is
                    // still not ready, the claim keeps waiting, and the outcome is only logged.
                    AndroidUtilities.runOnUIThread {
                        applyPlayIntegrityVerdictIfIdle()
                        when {
                            playIntegrityManager.isReady -> PremiumDemoRewardHelper.requestClaimAfterAuth()
                            StorageGateway.isLogsEnabled ->
                                taggedTimber.d("demo claim still waits | playIntegrityReady: false")
                        }
                    }
                }
            }
        }

        // The ads config is fetched here only while AdsManager is stopped.
        if (AdsManager.isStopped) {
            AdsConfigManager.fetchAdsConfig()
        }
    }

    /** Premium activated: drops any pending or not yet started demo premium ad show. */
    @JvmStatic
    fun onPremiumActivated() {
        // Covers both stages of a demo show: one waiting on SDK init, and one the controller holds
        // but has not started showing; a show already on screen is left alone.
        val demoPlacement = AdPlacement.INTRO_DEMO_PREMIUM
        cancelPendingInitShow(demoPlacement)
        rewardedFlowController.cancelShowIfNotStarted(
            placement = demoPlacement,
            reason = "premium_activated",
        )
    }

    @JvmStatic
    fun notifyAdKeepsLoadingIfNeeded(placement: AdPlacement) {
        // At most one toast per pending request or controller session, as decided by
        // shouldNotifyAdKeepsLoading.
        if (!shouldNotifyAdKeepsLoading(placement)) return
        showLooperToast(
            text = resourceManager.getString(R.string.rewarded_ad_keeps_loading_in_background),
            isLong = false
        )
    }

    /**
     * Exposes whether [placement]'s current rewarded provider order has any strict cache hit.
     */
    @JvmStatic
    fun isRewardedOfferReady(placement: AdPlacement): Boolean {
        // Example: configured providers [CAS, CAS] become [CAS] after distinct, then are filtered
        // by the strategy; with the type order [REWARDED, INTERSTITIAL], the result is true if
        // either CAS key is cached for this placement.
        val strategy = strategies[placement] ?: return false
        val adsConfig = AdsConfigManager.adsConfig
        val providers = strategy.filterProviders(adsConfig.rewardedAdsProviders.distinct())
        // An empty provider list after filtering means the offer is never reported as ready.
        if (providers.isEmpty()) return false
        return strategy.resolveTypeOrder(type = null, adsConfig = adsConfig)
            .any { type -> providers.any { rewardedAdsCache.has(RewardedAttemptKey(it, type), placement) } }
    }

    /**
     * Keys without a handler are dropped, so the map holds only keys newHandlerFor supports.
     */
    private fun buildHandlers(): Map<RewardedAttemptKey, RewardedAttemptHandler> {
        return OFFER_READINESS_KEYS.mapNotNull { key ->
            newHandlerFor(key)?.let { handler ->
                key to handler
            }
        }.toMap()
    }

    /**
     * Demo premium uses the language-based hidden-consent check; every other
     * placement uses the general one.
     */
    private fun isForceHiddenConsentDialogFor(placement: AdPlacement): Boolean =
        if (placement == AdPlacement.INTRO_DEMO_PREMIUM) {
            AdsManager.isForceHiddenConsentDialogByLanguage()
        } else {
            AdsManager.isForceHiddenConsentDialog()
        }

    /**
     * Increments and returns the new value, so each request gets a distinct id, and that id
     * becomes the only one isPendingAdSdkInitRequestActive accepts.
     */
    private fun nextPendingAdSdkInitRequestId(): Int = pendingAdSdkInitRequestId.incrementAndGet()

    private fun invalidatePendingAdSdkInitRequest() {
        // Increments without handing out the new value, so no request matches until
        // nextPendingAdSdkInitRequestId is called again.
        pendingAdSdkInitRequestId.incrementAndGet()
    }

    /**
     * True only for the newest id handed out, and only if no invalidation has happened since.
     */
    internal fun isPendingAdSdkInitRequestActive(requestId: Int): Boolean {
        return requestId == pendingAdSdkInitRequestId.get()
    }

    /**
     * Invalidates the request, resets the init flags and fires onCancel on the waiting callbacks;
     * returns true only if callbacks were waiting, for example false once the init result has
     * already consumed them.
     */
    private fun cancelPendingAdSdkInitRequest(): Boolean {
        invalidatePendingAdSdkInitRequest()
        resetPendingAdSdkInitState()
        return consumePendingLoadingCallbacks()?.also { callbacks ->
            callbacks.onCancel?.invoke()
        } != null
    }

    /**
     * Clearing all four flags lets the next wantInitAdSdk call pass its in-progress checks.
     */
    private fun resetPendingAdSdkInitState() {
        isMobileAdsInitializeCalled.set(false)
        isMobileAdsLoadingConsentForm.set(false)
        isAdConsentDialogShown.set(false)
        isAdConsentUpdating.set(false)
    }

    internal fun consumePendingLoadingCallbacks(): AdsLoadingCallbacks? {
        // Returns the stored callbacks and clears the field, so each set is handed out at most
        // once.
        return pendingLoadingCallbacks.also { pendingLoadingCallbacks = null }
    }

    private fun reportMiniAppSubmitNotSent(reason: String, gameId: String?) {
        SentryHelper.captureIssue(
            "mini_app_reward_submit_not_sent",
            "Mini-app ad watched but the reward submit could not be sent",
            buildMap<String, String> {
                put("reason", reason)
                // The game id tag is added only when the id is not blank.
                gameId?.takeIf { it.isNotBlank() }?.let { put("game_id", it) }
            },
            null,
            SentryLevel.WARNING,
        )
    }

    @JvmStatic
    fun hasCachedRewardedAd(placement: AdPlacement, adRewardedType: AdRewardedType): Boolean {
        // Checks every configured provider for this placement and type; unlike
        // isRewardedOfferReady, no strategy filtering or type order is applied.
        return AdsConfigManager.adsConfig.rewardedAdsProviders.any { provider ->
            rewardedAdsCache.has(RewardedAttemptKey(provider, adRewardedType), placement)
        }
    }

    /**
     * For example, a strategy whose type order starts with INTERSTITIAL preloads an interstitial
     * by default.
     */
    private fun defaultPreloadType(strategy: RewardedPlacementStrategy): AdRewardedType {
        return strategy.resolveTypeOrder(type = null, adsConfig = AdsConfigManager.adsConfig)
            .firstOrNull() ?: AdRewardedType.REWARDED
    }

    /** Starts the first queued preload that is not cached yet. */
    internal fun onControllerIdle() {
        // Cached keys are discarded along the way; the first uncached key is taken off the queue,
        // and at most one preload starts per idle call.
        while (pendingPreloads.isNotEmpty()) {
            val key = pendingPreloads.removeFirst()
            if (!hasCachedRewardedAd(key.placement, key.type)) {
                // Posted to the UI thread so the start runs after the controller's idle callback
                // returns rather than re-entering the controller from inside it; if the controller
                // is busy again by then, the key is queued once more.
                AndroidUtilities.runOnUIThread { tryStartOrQueueRewardedPreload(key) }
                return
            }
        }
    }

    internal fun onPreloadAttemptStarted(placement: AdPlacement, type: AdRewardedType) {
        val key = PreloadKey(placement, type)
        // The key moves from the queue to the started set, so it neither runs twice nor is
        // preloaded again while in progress; only Mini App subscribers are told that the attempt
        // started.
        preloadStartedKeys.add(key)
        pendingPreloads.remove(key)
        if (placement != AdPlacement.MINI_APP) return
        miniAppPreloadSubscriptions.onAttemptStarted(type)
    }
}
