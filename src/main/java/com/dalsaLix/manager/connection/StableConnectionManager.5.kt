package com.dalsaLix.manager.connection

import android.os.SystemClock
import com.dalsaLix.fork.extensions.connectionsManager
import com.dalsaLix.fork.extensions.userConfig
import com.dalsaLix.manager.connection.tunnel.TunnelConnectionController
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.model.connection.DirectFirstPolicy
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.helper.AnalyticsHelper
import com.dalsaLix.utils.helper.ConnectionHintHelper
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import java.util.concurrent.atomic.AtomicBoolean
import org.koin.core.component.KoinComponent
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.NotificationCenter

/**
 * Singleton whose route state is changed on the UI thread. Fields read from other threads are
 * volatile or atomic.
 */
object StableConnectionManager : NotificationCenter.NotificationCenterDelegate,
    KoinComponent {

    enum class Route { DIRECT, MANAGED }

    internal val taggedTimber = TaggedTimber("stable_connection")
    private var isRouteStarted = false
    internal var route: Route? = null
    private var routeReason: String? = null
    private var isRestricted: Boolean = false
    internal var trialFloorAt: Long = 0L

    private var pendingBlockNetwork: String? = null
    private var recoveryRetryCount = 0
    private var lastNetworkSignature: String? = null
    @Volatile
    private var isCallInProgress = false
    /**
     * A separate runnable from the recovery one, so cancelling one leaves the other scheduled.
     */
    private val switchManagedProxyRunnable = Runnable { checkAndSwitchManagedProxy("switch_check") }

    // Reason of a return to direct that waits until no port is in use.
    private var deferredDirectSwitch: String? = null

    private enum class ProbePurpose {
        STALL,
        FAST_START,
        RETURN,
        RETURN_AFTER_MOVE
    }

    private val recoverManagedProxyRunnable = Runnable { checkAndSwitchManagedProxy("recovery_retry") }

    @Volatile
    private var authBridgePort = 0

    private val isTunnelAttemptInProgress = AtomicBoolean(false)
    private var tunnelAttemptDisposable: Disposable = Disposables.disposed()
    private var directProbeDisposable: Disposable = Disposables.disposed()
    private var switchRecheckDelayMs = 0L
    private var decisionAwaitingProbe: String? = null
    private var isWaitingForNetwork = false
    private var isReturnToDirectDeferred = false
    private var internetCheckDisposable: Disposable = Disposables.disposed()

    // Bumped on every tunnel attempt and handed to its handlers.
    @Volatile
    private var walkToken = 0L

    private val restartTunnelOnNewNetworkRunnable = Runnable { restartTunnelIfStalled() }

    @Volatile
    internal var activeTunnelPort = 0
        private set

    // Raises the tunnel again after the network changed under it, unless something keeps it as is.
    private fun restartTunnelIfStalled() {
        // Only acts when the network moved away from the one the tunnel came up on, the path is
        // still wanted and the tunnel is up.
        if (!isOnTunnelNetwork && isPathWanted && isTunnelActive) {
            val change = "$lastNetworkSignature -> ${currentNetworkSignature()}"
            val keepReason = when {
                isConnectedState(connectionsManager(currentAccount).connectionState) -> "Telegram is through it"
                isTunnelHeld -> "a port is in use"
                isTunnelAttemptInProgress.get() -> "a walk is in flight"
                !hasNetworkForApp() -> "no network for the app"
                !hasNodesWorthRacing() -> "no node to walk"
                else -> null
            }
            if (keepReason != null) {
                if (StorageGateway.isLogsEnabled()) {
                    taggedTimber.timber.d(
                        "${taggedTimber.tagPrefix} network changed under the tunnel | $change, left as is: $keepReason"
                    )
                }
            } else if (!TunnelConnectionController.stopUnlessWalking()) {
                if (StorageGateway.isLogsEnabled()) {
                    taggedTimber.timber.d(
                        "${taggedTimber.tagPrefix} network changed under the tunnel | $change," +
                            " left as is: a walk holds the engine"
                    )
                }
            } else {
                if (StorageGateway.isLogsEnabled()) {
                    taggedTimber.timber.d(
                        "${taggedTimber.tagPrefix} network changed under the tunnel | $change, raising it again"
                    )
                }
                // Health check and port are cleared before the new check runs, so it sees no
                // active tunnel and starts a fresh one.
                cancelTunnelHealthCheck()
                activeTunnelPort = 0
                publishUiState()
                checkAndSwitchManagedProxy("network_changed")
            }
        }
    }

    internal fun resumeRecovery(source: String) {
        isWaitingForNetwork = false
        // On the direct route, recovery means a new direct trial, not a tunnel.
        if (isEnabled && route == Route.DIRECT) {
            trialFloorAt = SystemClock.elapsedRealtime()
            armDirectTrial()
            return
        }
        if (isPathWanted && !isTunnelActive && !isTunnelAttemptInProgress.get()) {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} recovery resumed | source:$source")
            }
            // The retry ladder starts again from its first delay, and the restriction is lifted so
            // the check is not held back.
            recoveryRetryCount = 0
            isRestricted = false
            checkAndSwitchManagedProxy(source)
            publishUiState()
        }
    }

    private fun retryRestrictedNow(source: String) {
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} route | retrying a restricted network now | source:$source"
            )
        }
        recoveryRetryCount = 0
        isRestricted = false
        cancelManagedProxyRecoveryRetry()
        // The controller is told about the network only when there is a session to use it.
        if (hasImeSession()) {
            TunnelConnectionController.onNetworkChanged()
        }
        checkAndSwitchManagedProxy(source)
        publishUiState()
    }

    private fun rideAuthBridgeIfNeeded(): Boolean {
        // While the auth bridge holds the main slot and no tunnel is up, Telegram is sent through
        // the bridge port instead.
        if (isPathWanted && isAuthBridgeOnMainSlot && !isTunnelActive) {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d(
                    "${taggedTimber.tagPrefix} auth bridge | Telegram rides its tunnel on 127.0.0.1:$authBridgePort"
                )
            }
            applyTunnelProxy(authBridgePort)
            return true
        }
        return false
    }

    private fun scheduleManagedProxyRecoveryRetry() {
        if (isPathWanted && !isTunnelActive) {
            // At most 5 retries, unless mayRetryPastLimit allows more. The delay is taken from the
            // count before it is bumped, so the first retry uses restrictedRetryDelayMs(0).
            if (recoveryRetryCount < 5 || mayRetryPastLimit()) {
                val restrictedRetryDelayMs = DirectFirstPolicy.restrictedRetryDelayMs(recoveryRetryCount)
                recoveryRetryCount++
                if (StorageGateway.isLogsEnabled()) {
                    taggedTimber.timber.d(
                        "${taggedTimber.tagPrefix} recovery retry scheduled | attempt:$recoveryRetryCount," +
                            " delayMs:$restrictedRetryDelayMs"
                    )
                }
                // Cancelled first so at most one recovery retry is pending.
                AndroidUtilities.cancelRunOnUIThread(recoverManagedProxyRunnable)
                AndroidUtilities.runOnUIThread(recoverManagedProxyRunnable, restrictedRetryDelayMs)
                return
            }
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d(
                    "${taggedTimber.tagPrefix} recovery retry limit reached | count:$recoveryRetryCount"
                )
            }
        } else {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d(
                    "${taggedTimber.tagPrefix} recovery retry skipped | enabled:$isEnabled," +
                        " tunnelActive:$isTunnelActive"
                )
            }
        }
    }

    private fun scheduleSwitchCheckAfterPush(origin: String) {
        // 4: connecting to proxy
        if (connectionsManager(currentAccount).connectionState == 4 && userConfig().isClientActivated) {
            if (origin == "connection_state") {
                val delayMs = switchRecheckDelayMs
                // The delay just read is used now and its double is kept for the next push, capped
                // at 300000 ms. Starting from 10000, the checks come after 10s, 20s, 40s, 80s,
                // 160s, then 300s each time.
                switchRecheckDelayMs = (2 * delayMs).coerceAtMost(300000L)
                if (StorageGateway.isLogsEnabled()) {
                    taggedTimber.timber.d(
                        "${taggedTimber.tagPrefix} path pushed by the switch check, judging it again in" +
                            " ${delayMs / 1000}s"
                    )
                }
                scheduleSwitchCheck(delayMs)
                return
            }
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d(
                    "${taggedTimber.tagPrefix} path pushed while connecting to proxy," +
                        " scheduling delayed switch check | origin:$origin"
                )
            }
            scheduleSwitchCheck()
        }
    }

    @JvmStatic
    fun setCallInProgress(isCallInProgress: Boolean) {
        // Volatile because it can be set from any thread. The cleanup that follows runs on the UI
        // thread.
        this.isCallInProgress = isCallInProgress
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} call ${if (isCallInProgress) "started" else "ended"}," +
                    " tunnel ${if (isCallInProgress) "held" else "released"}"
            )
        }
        // Only the end of a call releases the tunnel. A held engine may then be stopped and a
        // waiting return to direct carried out.
        if (!isCallInProgress) {
            AndroidUtilities.runOnUIThread {
                stopIdleTunnelEngine()
                resumeDeferredReturn("call_ended")
            }
        }
    }

    @JvmStatic
    fun setDebugForcedEnabled(enabled: Boolean) {
        preferenceHelper.setDebugForced(enabled)
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} debug override | feature forced:$enabled")
        }
        evaluateAndApply("debug_override")
    }

    @JvmStatic
    fun setUserEnabled(enabled: Boolean, source: String) {
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} manual toggle changed | enabled:$enabled, source:$source"
            )
        }
        preferenceHelper.setManuallyEnabled(enabled)
        // The disable time is recorded only when the mode is turned off.
        if (!enabled) {
            preferenceHelper.setManualDisableTime(now())
            ConnectionHintHelper.onModeTurnedDown()
        }
        evaluateAndApply(source)
        AnalyticsHelper.publishStableConnection()
        AnalyticsManager.trackEvent(AnalyticsEvent.StableConnectionModeChanged(enabled, source))
    }

    // Starts on the direct route unless the network already has a block on record.
    private fun startDirectFirst(reason: String) {
        isRouteStarted = true
        recoveryRetryCount = 0
        isRestricted = false
        val signature = currentNetworkSignature()
        // A fresh block verdict for this network skips the direct trial and goes straight to the
        // managed route.
        if (DirectFirstPolicy.startsOnOurPath(freshVerdict(signature))) {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d(
                    "${taggedTimber.tagPrefix} route | $signature has a block on record, our path at once" +
                        " | source:$reason"
                )
            }
            enterManagedRoute(routeReason = "verdict_block", purpose = blockCheckOn(signature))
            return
        }
        route = Route.DIRECT
        routeReason = reason
        // A proxy pushed on an earlier run would keep traffic off the direct route, so it is
        // dropped first.
        if (isManagedPathPushed) {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d(
                    "${taggedTimber.tagPrefix} route | direct first on $signature, dropping the path left from before"
                )
            }
            disableCurrentProxyConnection()
        }
        armDirectTrial()
        maybeFastStart()
        publishUiState()
    }

    private fun startDirectProbe(purpose: ProbePurpose) {
        // The previous probe is disposed so only one outcome reaches the handlers. The signature
        // is captured before probing, so the outcome is filed under the network that was probed.
        directProbeDisposable.dispose()
        val signature = currentNetworkSignature()
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} direct probe | $purpose on $signature")
        }
        directProbeDisposable = DirectPathProbe.probe(signature)
            .observeOn(schedulersProvider.ui())
            .subscribe(
                { outcome -> onDirectProbeOutcome(purpose, signature, outcome) },
                { error -> onDirectProbeError(purpose, signature, error) }
            )
    }

    private fun startTunnelAttempt(origin: String): Boolean {
        // Without any node to walk, a fresh attempt is refused with false. An attempt already in
        // flight still counts, so callers are not told there is nothing to try.
        if (!isTunnelAttemptInProgress.get() && !hasNodesWorthRacing()) {
            return false
        }
        // Only the caller that flips the flag from false to true starts an attempt. Every other
        // caller gets true, since an attempt already covers its request.
        if (!isTunnelAttemptInProgress.compareAndSet(false, true)) {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d(
                    "${taggedTimber.tagPrefix} tunnel flow | origin:$origin an attempt is already in flight"
                )
            }
            return true
        }
        val signature = syncNetworkSignature()
        val accountKey = tunnelAccountKey()
        // The token is read once here so both callbacks carry the value of this attempt, even if a
        // later attempt bumps walkToken before they run.
        val token = ++walkToken
        // The attempt runs on a new thread. Its result and error are handled on the UI thread,
        // where the route state is changed.
        tunnelAttemptDisposable = Observable.create<TunnelAttemptResult> { emitter ->
            runTunnelAttempt(signature, accountKey, token, emitter)
        }.subscribeOn(schedulersProvider.newThread())
            .observeOn(schedulersProvider.ui())
            .subscribe(
                { result -> onTunnelAttemptResult(token, origin, signature, result) },
                { error -> onTunnelAttemptError(token, origin, signature, error) }
            )
        return true
    }

    // Returns to the direct route, or remembers the reason while a port is in use.
    private fun switchToDirect(reason: String) {
        // While a port is in use, the route is left as is. Only the reason is kept, and a later
        // call overwrites it.
        if (isTunnelHeld) {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d(
                    "${taggedTimber.tagPrefix} route | back to direct deferred, a port is in use | reason:$reason"
                )
            }
            deferredDirectSwitch = reason
            return
        }
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} route | back to direct | reason:$reason")
        }
        // All pending probes, checks, retries and tunnel attempts are dropped before the route
        // flips, so none of them can push the managed path back afterwards.
        isReturnToDirectDeferred = false
        deferredDirectSwitch = null
        directProbeDisposable.dispose()
        internetCheckDisposable.dispose()
        decisionAwaitingProbe = null
        cancelTunnelAttempt(reason)
        AndroidUtilities.cancelRunOnUIThread(switchManagedProxyRunnable)
        AndroidUtilities.cancelRunOnUIThread(restartTunnelOnNewNetworkRunnable)
        cancelManagedProxyRecoveryRetry()
        route = Route.DIRECT
        routeReason = reason
        isRestricted = false
        pendingBlockNetwork = null
        if (isManagedPathPushed || isTunnelActive) {
            disableCurrentProxyConnection()
        } else {
            // No path pushed and no tunnel active: only an idle engine may be left.
            stopIdleTunnelEngine()
        }
        // The trial is timed from this moment.
        trialFloorAt = SystemClock.elapsedRealtime()
        armDirectTrial()
        publishUiState()
    }

    /**
     * Carries the controller outcome from the worker thread to the UI thread, plus what failed to
     * answer when known.
     */
    private class TunnelAttemptResult(
        val outcome: TunnelConnectionController.Outcome,
        val nothingAnswered: TunnelConnectionController.NothingAnswered? = null
    )

}
