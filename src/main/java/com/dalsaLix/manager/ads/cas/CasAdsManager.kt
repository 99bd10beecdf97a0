/*
 * Runs the CAS SDK initialization at most once at a time and fans its outcome out to waiting
 * listeners. ensureInitialized queues a listener and wins the isInitializing flag before calling
 * startInitialization, which builds the CAS manager with initializationListener as its completion
 * callback. That callback, or a thrown exception, clears the flag, records the outcome through
 * onInitFinished and notifies the queued listeners. A delayed initHangCheck reports attempts that
 * never answer. Per-attempt counters make sure each attempt's ok or fail outcome is tracked only
 * once.
 */
package com.dalsaLix.manager.ads.cas

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.android.CAS
import com.dalsaLix.fork.extensions.userConfig
import com.dalsaLix.manager.ads.AdsManager
import com.dalsaLix.manager.ads.reach.AdsReachAnalytics
import com.dalsaLix.storage.domain.model.advertisement.AdErrorClass
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.storage.AdsPreferenceHelper
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.debug.SentryHelper
import com.dalsaLix.utils.helper.DeviceHelper
import io.sentry.SentryLevel
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.ApplicationLoader
import org.telegram.messenger.FileLog
import org.telegram.ui.ActionBar.Theme

/**
 * Process-level singleton for the CAS (Clever Ads Solutions) mediation SDK.
 *
 * Runs the SDK initialization once, queues listeners while an initialization is in flight,
 * notifies every queued listener of the outcome and reports init results (ok / fail / hang)
 * to analytics and Sentry.
 */
object CasAdsManager : KoinComponent {
    /**
     * A registered listener gets one callback per dispatch and is then dropped from the queue, so
     * after a failure it must register again to hear about a later attempt.
     */
    interface Listener {
        fun onCasInitialized()
        fun onCasInitializationFailed(error: String?)
    }

    /**
     * Passed to withCasId; if it is blank, ensureInitialized fails listeners without starting the
     * SDK.
     */
    private const val CAS_MANAGER_ID = "YOUR_CAS_ID"

    /** Time after which an initialization that never called back is reported as hung. */
    private const val INIT_HANG_TIMEOUT_MS = 30_000L

    private val adsPreferenceHelper: AdsPreferenceHelper by inject()

    private val taggedTimber = TaggedTimber("Ads CAS")

    /**
     * addIfAbsent keeps a listener from being queued twice, and copy-on-write lets dispatch take a
     * snapshot while other threads add or remove listeners.
     */
    private val pendingListeners = CopyOnWriteArrayList<Listener>()
    /**
     * Cleared on success, on an SDK error and on an exception, but not by the hang check, so a
     * hung attempt keeps later callers queued until the SDK answers.
     */
    private val isInitializing = AtomicBoolean(false)

    /**
     * Set only on success and never reset here, so once it is true every later request is answered
     * immediately.
     */
    @Volatile
    private var isInitialized = false

    @Volatile
    private var lastInitError: String? = null

    /** Number of initialization attempts started so far. */
    @Volatile
    private var initAttempt = 0

    /**
     * Overwritten by each attempt; trackInit and initHangCheck read it, so their reports carry the
     * latest attempt's source.
     */
    @Volatile
    private var initSource = CasInitSource.OTHER

    @Volatile
    private var initStartedAtMs = 0L

    /**
     * Reset at each attempt start, so a hang is reported at most once per attempt.
     */
    @Volatile
    private var isInitHangReported = false

    /** Attempts whose "ok" / "fail" outcome was already tracked, so each one is reported once. */
    @Volatile
    private var okReportedForAttempt = 0

    @Volatile
    private var failReportedForAttempt = 0

    /**
     * Posted on the UI thread with a 30 s delay and cancelled by onInitFinished. It rechecks
     * elapsed time; for example, a start at 1000 ms checked at 31000 ms gives 30000 ≥ 30000 and is
     * reported.
     */
    private val initHangCheck = Runnable {
        if (isInitializing.get() && !isInitHangReported &&
            SystemClock.elapsedRealtime() - initStartedAtMs >= INIT_HANG_TIMEOUT_MS
        ) {
            isInitHangReported = true
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d(
                    "${taggedTimber.tagPrefix} CAS init hang | attempt: $initAttempt, source: ${initSource.rawName}",
                )
            }
            // Only reports the hang. Listeners stay queued and isInitializing stays set.
            trackInit("hang")
            // The hang goes to Sentry only while the network is online; analytics always get it.
            if (ApplicationLoader.isNetworkOnline()) {
                SentryHelper.captureIssue(
                    "cas_init_hang",
                    "CAS SDK initialization never called back",
                    mapOf("source" to initSource.rawName, "attempt" to initAttempt.toString()),
                    level = SentryLevel.WARNING,
                )
            }
        }
    }

    private fun startInitialization(activity: Activity?, source: CasInitSource) {
        // Without an activity the SDK is built with the application context.
        val context: Context = activity ?: ApplicationLoader.applicationContext
        val isTestMode = adsPreferenceHelper.isCasTestModeEnabled

        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} startInitialization() | casId: $CAS_MANAGER_ID, testAdMode: $isTestMode" +
                    ", source: ${source.rawName}",
            )
        }

        // The incremented attempt number is the key onInitFinished uses to track each outcome
        // once.
        initAttempt++
        initSource = source
        initStartedAtMs = SystemClock.elapsedRealtime()
        isInitHangReported = false
        // Cancelling first leaves at most one hang check pending.
        AndroidUtilities.cancelRunOnUIThread(initHangCheck)
        AndroidUtilities.runOnUIThread(initHangCheck, INIT_HANG_TIMEOUT_MS)

        try {
            // Pushes the current mute state before the manager is built.
            CasSoundPolicy.applyDefault()
            CAS.settings.apply {
                setDebugMode(false)
                // CAS consent status: 1 = accepted, 2 = denied
                userConsent = if (AdsManager.isUserConsentAccepted) 1 else 2
            }
            CAS.targetingOptions.apply {
                userID = userConfig().clientUserId.toString()
            }
            val isDarkMode = Theme.isCurrentThemeDark()
            // The outcome arrives asynchronously through initializationListener, which runs the
            // success or failure path.
            CAS.buildManager()
                .withCasId(CAS_MANAGER_ID)
                .withTestAdMode(isTestMode)
                .withConsentFlow(ConsentFlow(false))
                .withMediationExtras("dark_mode", if (isDarkMode) "1" else "0")
                .withCompletionListener(initializationListener)
                .build(context)
        } catch (e: Throwable) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} startInitialization() | exception: $e")
            }
            FileLog.e(e)
            // A thrown exception is handled like an SDK failure: the flag is cleared so a later
            // call can retry, and the class name stands in when the message is null. Unlike SDK
            // errors, it is not sent to Sentry.
            isInitializing.set(false)
            lastInitError = e.message
            onInitFinished(e.message ?: e.javaClass.simpleName, AdErrorClass.UNKNOWN)
            dispatchFailure(e.message)
        }
    }

    /**
     * The order matters: the blank-id check, then the initialized shortcut, then queueing before
     * taking the flag. A caller that loses the flag to a running attempt is notified when that
     * attempt dispatches.
     */
    fun ensureInitialized(activity: Activity?, listener: Listener? = null, source: CasInitSource = CasInitSource.OTHER) {
        // Without a CAS id there is nothing to initialize, so the listener fails right away.
        if (CAS_MANAGER_ID.isBlank()) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} ensureInitialized() | skip — CAS id is blank")
            }
            listener?.onCasInitializationFailed("CAS id is blank")
            return
        }
        if (isInitialized) {
            listener?.onCasInitialized()
            return
        }
        if (listener != null) pendingListeners.addIfAbsent(listener)
        if (!isInitializing.compareAndSet(false, true)) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d(
                    "${taggedTimber.tagPrefix} ensureInitialized() | already initializing, queued listener",
                )
            }
            return
        }
        // Re-check after winning the flag: a concurrent initialization may have completed
        // between the earlier check and this one.
        if (isInitialized) {
            isInitializing.set(false)
            // Removing it from the queue means the direct callback below is the only one it
            // receives.
            listener?.let { pendingListeners.remove(it) }
            listener?.onCasInitialized()
            return
        }
        startInitialization(activity, source)
    }

    /** Records the outcome of the current attempt once, then tracks it. */
    private fun onInitFinished(error: String?, errorClass: AdErrorClass?) {
        AndroidUtilities.cancelRunOnUIThread(initHangCheck)
        val attempt = initAttempt
        // An attempt of 0 means no attempt has started. The guards allow one fail and one ok
        // report per attempt. For example, after attempt 3 fails, failReportedForAttempt is 3, a
        // repeated failure for 3 is skipped, and a later success for 3 is still tracked.
        if (attempt != 0 && okReportedForAttempt != attempt) {
            if (error == null) {
                okReportedForAttempt = attempt
                trackInit("ok")
                return
            }
            if (failReportedForAttempt != attempt) {
                failReportedForAttempt = attempt
                trackInit("fail", error, errorClass)
            }
        }
    }

    /**
     * The duration is measured from initStartedAtMs of the current attempt. Network and VPN state
     * are sampled when the event is sent.
     */
    private fun trackInit(result: String, error: String? = null, errorClass: AdErrorClass? = null) {
        AdsReachAnalytics.send(
            AnalyticsEvent.AdsSdkInit(
                result,
                initSource.rawName,
                initAttempt,
                SystemClock.elapsedRealtime() - initStartedAtMs,
                ApplicationLoader.isNetworkOnline(),
                DeviceHelper.isVpnActive(),
                error,
                errorClass,
            ),
        )
    }

    private fun reportInitFailure(error: String) {
        // Errors equal to "Connection failed" are left out of Sentry but are still tracked and
        // dispatched.
        if (error == "Connection failed") return
        SentryHelper.captureIssue(
            "cas_init_failed",
            "CAS SDK initialization failed",
            mapOf("cas_init_error" to error),
        )
    }

    private fun dispatchSuccess() {
        // The queue is cleared before the callbacks run, so a listener that registers again inside
        // its callback stays queued for the next attempt.
        val snapshot = pendingListeners.toList()
        pendingListeners.clear()
        snapshot.forEach { it.onCasInitialized() }
    }

    private fun dispatchFailure(error: String?) {
        val snapshot = pendingListeners.toList()
        pendingListeners.clear()
        snapshot.forEach { it.onCasInitializationFailed(error) }
    }

    /**
     * Persists the CAS test ad mode flag; it takes effect after an app restart.
     */
    @JvmStatic
    fun setCasTestModeEnabled(enabled: Boolean) {
        // startInitialization reads this flag, so it only affects attempts started after this
        // call.
        adsPreferenceHelper.isCasTestModeEnabled = enabled
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} setCasTestModeEnabled($enabled) | persisted, takes effect after app restart",
            )
        }
    }

    @JvmStatic
    fun isCasTestModeEnabled(): Boolean = adsPreferenceHelper.isCasTestModeEnabled

    fun isInitialized(): Boolean = isInitialized

    /**
     * Mutes or unmutes ad sounds in the SDK settings.
     */
    fun setMutedAdSounds(muted: Boolean) {
        CAS.settings.mutedAdSounds = muted
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} setMutedAdSounds($muted)")
        }
    }

    fun updateUserConsent(consent: Boolean) {
        // Uses the same 1/2 mapping as startInitialization and is applied even before
        // initialization.
        CAS.settings.userConsent = if (consent) 1 else 2
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} updateUserConsent($consent) | CAS.settings.userConsent set")
        }
    }

    fun updateUserId(userId: String) {
        // Ignored until initialization succeeds; startInitialization sets the user id from
        // userConfig itself.
        if (!isInitialized) return
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} updateUserId userId:$userId")
        }

        CAS.targetingOptions.userID = userId
    }

    fun addListener(listener: Listener) {
        // Unlike ensureInitialized, this never starts an attempt, so a queued listener waits for
        // one started elsewhere.
        if (isInitialized) {
            listener.onCasInitialized()
        } else {
            pendingListeners.addIfAbsent(listener)
        }
    }

    fun removeListener(listener: Listener) {
        pendingListeners.remove(listener)
    }

    /**
     * Clears the pending listeners without touching the SDK session.
     */
    fun reset() {
        // isInitializing is left as it is, so an attempt in flight still finishes, with no
        // listeners to notify.
        pendingListeners.clear()
    }

    private val initializationListener = InitializationListener { initConfig ->
        val error = initConfig.error
        if (error != null) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} CAS init failed: $error")
            }
            reportInitFailure(error)
            isInitializing.set(false)
            lastInitError = error
            onInitFinished(
                error,
                if (ApplicationLoader.isNetworkOnline()) AdErrorClass.CONFIG else AdErrorClass.NETWORK,
            )
            dispatchFailure(error)
        } else {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d(
                    "${taggedTimber.tagPrefix} CAS initialized | country: ${initConfig.countryCode}," +
                        " consentRequired: ${initConfig.isConsentRequired} consentFlowStatus: ${initConfig.consentFlowStatus}",
                )
            }
            lastInitError = null
            // isInitialized is set before the flag is cleared, so any caller that wins the flag
            // afterwards sees true in the re-check inside ensureInitialized and does not start a
            // second initialization.
            isInitialized = true
            isInitializing.set(false)
            onInitFinished(null, null)
            dispatchSuccess()
        }
    }
}
