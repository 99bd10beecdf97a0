package com.dalsaLix.manager.connection

import android.net.ConnectivityManager
import com.dalsaLix.fork.extensions.connectionsManager
import com.dalsaLix.manager.connection.tunnel.TunnelNode
import com.dalsaLix.manager.connection.tunnel.TunnelPublicNodeStore
import com.dalsaLix.storage.domain.interactor.proxy.ProxyInteractor
import com.dalsaLix.storage.domain.interactor.session.SessionInteractor
import com.dalsaLix.storage.domain.model.connection.DirectFirstPolicy
import com.dalsaLix.storage.domain.model.connection.DirectProbeOutcome
import com.dalsaLix.storage.domain.model.connection.NetworkVerdicts
import com.dalsaLix.storage.domain.model.connection.TunnelUsage
import com.dalsaLix.storage.domain.storage.AppConfigPreferenceHelper
import com.dalsaLix.storage.domain.storage.StableConnectionPreferenceHelper
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.serialization.json.Json
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.SharedConfig
import org.telegram.tgnet.ConnectionsManager
import org.telegram.ui.Components.ForegroundDetector

/**
 * Process-wide singleton that chooses between the direct route and a managed tunnel, and holds all
 * of its probe, retry and walk state.
 */
object StableConnectionManager : KoinComponent, NotificationCenter.NotificationCenterDelegate {

    internal val taggedTimber = TaggedTimber("Stable Connection Manager")
    private val subscriptions = CompositeDisposable()

    private enum class ProbePurpose { STALL, FAST_START, RETURN, RETURN_AFTER_MOVE }

    internal enum class Route { DIRECT, MANAGED }

    internal var route: Route = Route.DIRECT

    private var isReconnectSeen = true

    private val loginEvaluationSubject: PublishSubject<Any> = PublishSubject.create()

    private val switchManagedProxyRunnable = object : Runnable {
        override fun run() {
            checkAndSwitchManagedProxy("scheduled_switch", false)
        }
    }
    private val recoverManagedProxyRunnable = Runnable { recoverManagedProxy() }
    private val restartTunnelOnNewNetworkRunnable = Runnable { restartTunnelOnNewNetwork() }

    private val appForegroundListener = object : ForegroundDetector.Listener {
        override fun onBecameForeground() {
            isAppInForeground = true
        }

        override fun onBecameBackground() {
            isAppInForeground = false
        }
    }

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {}

    private var tunnelHealthCheckDisposable: Disposable = Disposables.disposed()
    private var pausedPathCheckDisposable: Disposable = Disposables.disposed()
    private var authBridgeRaiseDisposable: Disposable = Disposables.disposed()
    private var publicNodesWarmUpDisposable: Disposable = Disposables.disposed()
    private val tunnelTimeLock = Any()
    private var tunnelCandidates: List<TunnelNode> = emptyList()
    private var lastNetworkSignature: String = ""
    private val isTunnelAttemptInProgress = AtomicBoolean(false)
    internal val accountsCarriedByTunnel: MutableSet<Int> = ConcurrentHashMap.newKeySet<Int>()
    /**
     * Starts at 30 s.
     */
    private var switchRecheckDelayMs = 30000L
    private val isInitialized = AtomicBoolean(false)
    private var directLostAt: Long = processStartElapsedRealtime
    internal var trialFloorAt: Long = processStartElapsedRealtime
    private val directTrialRunnable = Runnable { onDirectTrialTick() }
    private val trustRecheckRunnable = Runnable {
        val currentAccount = getCurrentAccount()
        // Re-runs the connection state handling only while the current account still reports a
        // connected state.
        if (isConnectedState(currentAccount.connectionsManager().connectionState)) {
            didReceivedNotification(NotificationCenter.didUpdateConnectionState, currentAccount)
        }
    }
    private var lastSeenNetwork: String = ""
    private var tunnelAttemptDisposable: Disposable = Disposables.disposed()
    private var directProbeDisposable: Disposable = Disposables.disposed()
    private var internetCheckDisposable: Disposable = Disposables.disposed()
    private var returnCheckDisposable: Disposable = Disposables.disposed()

    @Volatile private var activeTunnelPort = 0
    private var authBridgePinnedUntil = 0L
    @Volatile private var authBridgePort = 0
    private var authBridgeRaisesInFlight = 0
    @Volatile private var configuredCountries: Set<String>? = null
    private var currentLoginCountryIso: String? = null
    private var currentLoginPhoneNumber: String? = null
    @Volatile private var isAppInForeground = false
    private var isAuthBridgeOnOwnInstance = false
    private var isLoginActive = false
    private var isLoopbackApplied = false
    private var isReturnToDirectDeferred = false
    internal var isSwitchCheckDeferredByPause = false
    private var isWaitingForNetwork = false
    private var lastTimeToConnectMs = 0L
    private var pathChangedAt = 0L
    private var pausedPathCheckAtMs = 0L
    private var recoveryRetryCount = 0
    @Volatile private var simCountryIso: String? = null
    private var throughImeSince = 0L
    private var tunnelStreakSince = 0L

    private var decisionAwaitingProbe: String? = null

    private var deferredDirectSwitch: String? = null

    @Volatile private var isCallInProgress = false

    @Volatile private var isStoryPreloadingHeld = false

    private var currentAccountOverride: Int? = null

    private val appConfigPreferenceHelper: AppConfigPreferenceHelper by inject()
    private val json: Json by inject()
    private val preferenceHelper: StableConnectionPreferenceHelper by inject()
    private val proxyInteractor: ProxyInteractor by inject()
    private val sessionInteractor: SessionInteractor by inject()
    private val schedulersProvider: SchedulersProvider by inject()

    private var lastDirectProbe: DirectProbeOutcome? = null

    private var verdictsCache: NetworkVerdicts? = null

    private var pendingBlockNetwork: String? = null
    private var routeReason: String = ""
    private var isRestricted: Boolean = false
    private var isRouteStarted = false
    @Volatile private var isPrivateNodesRefreshAsked = false
    @Volatile private var lastPrivateNodesFetchAtMs = 0L
    private var lastDecision: String = "none"

    private val blockConfirmedNetworks = mutableSetOf<String>()

    private val decidedNetworks = mutableSetOf<String>()

    private val reportedSilentNetworks = mutableSetOf<String>()

    private val blindTriedNetworks = mutableSetOf<String>()

    private val fastStartedNetworks = mutableSetOf<String>()

    private val reportedNoPrivateNodesNetworks: MutableSet<String> = ConcurrentHashMap.newKeySet<String>()

    // Bumped to call off a running tunnel walk.
    @Volatile private var walkToken: Long = 0

    // Built last, so the initial UI state sees every other field initialized.
    private val uiStateSubject: BehaviorSubject<StableConnectionUiState> = BehaviorSubject.createDefault(buildUiState())

    /**
     * Adds the debug tunnel nodes parsed from [link] to the public pool, dropping duplicates.
     */
    @JvmStatic
    fun addDebugNode(link: String): Boolean {
        val parsed = parseDebugNodes(link.trim())
        // A link that parses to no nodes leaves the store untouched and reports false.
        if (parsed.isEmpty()) return false
        val stored = TunnelPublicNodeStore.load() + parsed
        // distinctBy keeps the first match, so a node already in the store wins over a re-added
        // copy with the same fingerprint.
        val deduped = stored.distinctBy { it.fingerprint() }
        TunnelPublicNodeStore.store(deduped)
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} debug node | stored ${parsed.joinToString { it.host }}, public pool now ${deduped.size}"
            )
        }
        return true
    }

    private fun cancelTunnelAttempt(reason: String) {
        if (isTunnelAttemptInProgress.getAndSet(false)) {
            // Bumped only when an attempt was actually running, because getAndSet(false) lets just
            // one caller win, so repeated cancels never invalidate a later walk.
            walkToken++
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} tunnel flow | walk called off: $reason")
            }
        }
    }

    private fun checkAndSwitchManagedProxy(origin: String, skipVerdict: Boolean) {
        if (!isPathWanted()) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} managed proxy flow | origin:$origin skip, our path is not wanted")
            }
            return
        }

        // While a tunnel port is held, nothing is switched; only the auth bridge may still be
        // taken up.
        if (isTunnelHeld()) {
            if (rideAuthBridgeIfNeeded()) return
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} managed proxy flow | origin:$origin frozen, a port is in use")
            }
            return
        }
        if (!hasNetworkForApp()) {
            waitForNetwork(origin)
            return
        }
        // Network is back, so the wait flag and any pending recovery retry are cleared before a
        // new attempt, so neither fires alongside it.
        isWaitingForNetwork = false
        cancelManagedProxyRecoveryRetry()

        // With skipVerdict no walk starts at all, so it falls back with "no_node_answered".
        // Otherwise the fallback happens only when startTunnelAttempt reports it could not start,
        // giving "no_node_to_walk".
        val started = !skipVerdict && startTunnelAttempt(origin)
        if (!started) fallbackToDirect(if (skipVerdict) "no_node_answered" else "no_node_to_walk")
    }

    // Result of the paused path check: replaces the tunnel when it no longer answers.
    private fun onPausedPathChecked(tunnelPort: Int, origin: String, networkOk: Boolean) {
        // A check that found the network working leaves the tunnel as it is.
        if (networkOk) return
        val manager = StableConnectionManager
        // The port check drops a stale result: if the tunnel changed while the check ran, the new
        // tunnel is not replaced.
        if (manager.isPathWanted() && activeTunnelPort == tunnelPort && manager.isPathStillDown()) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} paused check | the tunnel stopped answering")
            }
            manager.replaceBrokenTunnel(origin)
        }
    }

    private fun checkReturnToDirect(origin: String, isNetworkChecked: Boolean) {
        if (!isPathWanted() || !isManagedPathPushed()) return
        // A running probe is kept unless this call follows a network check, in which case it is
        // dropped for a fresh one on the new network.
        if (!directProbeDisposable.isDisposed) {
            if (!isNetworkChecked) return
            directProbeDisposable.dispose()
        }

        // A probe runs now only while no tunnel is held and the app is in the foreground and not paused.
        val canProbeNow = !isTunnelHeld() && isAppInForeground && getCurrentAccount().connectionsManager().pauseTime == 0L
        val signature = currentNetworkSignature()
        val shouldAttempt = DirectFirstPolicy.shouldProbeReturn(
            freshVerdict(signature),
            isBlockCarriedOver(signature),
        )

        if (canProbeNow && shouldAttempt) {
            isReturnToDirectDeferred = false
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} return check | asking whether direct works again | source:$origin")
            }
            startDirectProbe(if (isNetworkChecked) ProbePurpose.RETURN_AFTER_MOVE else ProbePurpose.RETURN)
        } else {
            // Deferred only when a probe is wanted but blocked by a held tunnel, background or
            // pause. A policy "no" clears the flag.
            isReturnToDirectDeferred = !canProbeNow && shouldAttempt

            // With no probe started after a network check, a stalled tunnel is restarted instead.
            if (isNetworkChecked) restartTunnelIfStalled()
        }
    }

    @JvmStatic
    fun debugSetTunnelDays(days: Int) {
        synchronized(tunnelTimeLock) {
            // The days are stored both as a count and as milliseconds, e.g. 2 days gives 172800000
            // ms with a count of 2.
            writeTunnelUsage(TunnelUsage(TimeUnit.DAYS.toMillis(days.toLong()), days))
        }
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} tunnel usage | set to $days days")
        }
    }

    private fun disableActiveUserProxyIfNeeded() {
        val currentProxy = SharedConfig.currentProxy
        // The active proxy is left alone when it is our own tunnel; only a user proxy is turned
        // off.
        if (SharedConfig.isProxyEnabled() && currentProxy != null && !isTunnelActive()) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} disabling user proxy | proxy:${formatProxy(currentProxy)}")
            }
            disableCurrentProxyConnection()
        }
    }

    private fun disableCurrentProxyConnection() {
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} disabling current proxy connection | currentProxy:${formatProxy(SharedConfig.currentProxy)}"
            )
        }
        // The persisted proxy and currentProxy are cleared before native settings change, so
        // nothing reapplies the old proxy.
        clearPersistedProxySettings()
        SharedConfig.currentProxy = null
        dropTunnelPath()
        ConnectionsManager.setProxySettings(false, null)

        // The loopback flag is reset only after the native proxy is off, then the path change is
        // recorded.
        isLoopbackApplied = false
        onPathChanged()
        postNotificationGloballyOnUi(NotificationCenter.proxySettingsChanged)
    }

    private fun disableInternal(origin: String) {
        // Read before it is overwritten, so reloadInterface is posted only when the mode was
        // really on.
        val wasEnabled = preferenceHelper.isEnabled
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} mode disable | source:$origin, wasEnabled:$wasEnabled")
        }
        preferenceHelper.isEnabled = false
        preferenceHelper.isAutoApplied = false
        isRouteStarted = false
        route = Route.DIRECT

        isRestricted = false
        pendingBlockNetwork = null
        isReturnToDirectDeferred = false
        deferredDirectSwitch = null
        AndroidUtilities.cancelRunOnUIThread(directTrialRunnable)
        directProbeDisposable.dispose()
        internetCheckDisposable.dispose()
        cancelReturnChecks()

        AndroidUtilities.cancelRunOnUIThread(switchManagedProxyRunnable)
        cancelManagedProxyRecoveryRetry()
        pausedPathCheckDisposable.dispose()

        // The walk is called off before subscriptions are cleared, so the walk token moves on even
        // if its stream is already gone.
        cancelTunnelAttempt("mode_off")
        subscriptions.clear()

        // The proxy connection is torn down only if the tunnel or loopback is ours; a user's own
        // proxy stays.
        if (isTunnelActive() || isLoopbackApplied) disableCurrentProxyConnection()

        publishUiState()
        if (wasEnabled) postNotificationGloballyOnUi(NotificationCenter.reloadInterface)
    }
}
