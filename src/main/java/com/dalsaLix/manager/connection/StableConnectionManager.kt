package com.dalsaLix.manager.connection

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.telephony.TelephonyManager
import com.dalsaLix.fork.extensions.connectionsManager
import com.dalsaLix.fork.extensions.isDebugBuild
import com.dalsaLix.fork.extensions.isExternalDebugBuild
import com.dalsaLix.fork.extensions.notificationCenter
import com.dalsaLix.fork.extensions.userConfig
import com.dalsaLix.manager.connection.tunnel.NodeRecordReader
import com.dalsaLix.manager.connection.tunnel.TunnelConnectionController
import com.dalsaLix.manager.connection.tunnel.TunnelCores
import com.dalsaLix.manager.connection.tunnel.TunnelHealthProbe
import com.dalsaLix.manager.connection.tunnel.TunnelLkgStore
import com.dalsaLix.manager.connection.tunnel.TunnelNode
import com.dalsaLix.manager.connection.tunnel.TunnelPrivateNodeStore
import com.dalsaLix.manager.connection.tunnel.TunnelPublicNodeStore
import com.dalsaLix.manager.connection.tunnel.XrayCore
import com.dalsaLix.model.proxy.StableConnectionStatus
import com.dalsaLix.model.proxy.StableConnectionUiState
import com.dalsaLix.storage.common.AppConfiguration
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.network.node.VlessLinkParser
import com.dalsaLix.storage.data.utils.extentions.autoDispose
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.interactor.auth.SessionInteractor
import com.dalsaLix.storage.domain.interactor.proxy.ProxyInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.proxy.PrivateNodeGrant
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.model.connection.DirectFirstPolicy
import com.dalsaLix.storage.domain.model.connection.DirectProbeOutcome
import com.dalsaLix.storage.domain.model.connection.NetworkVerdict
import com.dalsaLix.storage.domain.model.connection.NetworkVerdictBook
import com.dalsaLix.storage.domain.model.connection.NetworkVerdictKind
import com.dalsaLix.storage.domain.model.connection.NetworkVerdicts
import com.dalsaLix.storage.domain.model.connection.StableConnectionMigration
import com.dalsaLix.storage.domain.model.connection.TunnelUsage
import com.dalsaLix.storage.domain.model.connection.TunnelUsageLedger
import com.dalsaLix.storage.domain.storage.AppConfigPreferenceHelper
import com.dalsaLix.storage.domain.storage.StableConnectionPreferenceHelper
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.common.CountryHelper
import com.dalsaLix.utils.debug.SentryHelper
import com.dalsaLix.utils.helper.AnalyticsHelper
import com.dalsaLix.utils.helper.ConnectionHintHelper
import com.dalsaLix.utils.helper.DeviceHelper
import com.dalsaLix.utils.helper.StableConnectionFirstHelpHelper
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.sentry.SentryLevel
import java.time.ZoneId
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.serialization.json.Json
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.ApplicationLoader
import org.telegram.messenger.FileLog
import org.telegram.messenger.MessagesController
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.SharedConfig
import org.telegram.messenger.UserConfig
import org.telegram.messenger.voip.VoIPService
import org.telegram.tgnet.ConnectionsManager
import org.telegram.ui.Components.ForegroundDetector
import org.telegram.utils.proxy.ProxySettings

object StableConnectionManager : KoinComponent, NotificationCenter.NotificationCenterDelegate {
    /**
     * Shared tag for every log line here; most call sites check StorageGateway.isLogsEnabled
     * first, so the message strings are only built when logging is on.
     */
    internal val taggedTimber = TaggedTimber("Stable Connection Manager")

    /**
     * Holds the private-node upgrade checks started by upgradeToPrivateTunnelIfNeeded;
     * disableInternal clears it so a pending check cannot move the tunnel after the mode is turned
     * off.
     */
    private val subscriptions = CompositeDisposable()

    /**
     * Why a direct probe was started; handleDirectProbeResult reads it to decide what PASS, FAIL
     * or INCONCLUSIVE does. RETURN_AFTER_MOVE differs from RETURN only in that FAIL and
     * INCONCLUSIVE also try restartTunnelIfStalled, because the probe followed a network change
     * under a pushed tunnel.
     */
    private enum class ProbePurpose { STALL, FAST_START, RETURN, RETURN_AFTER_MOVE }

    /**
     * DIRECT lets Telegram connect on its own under a timed trial; MANAGED means our tunnel path
     * is wanted, which isPathWanted reports only while the mode is also enabled.
     */
    internal enum class Route { DIRECT, MANAGED }

    /**
     * Written by enterManagedRoute, switchToDirect, onDirectWon, startDirectFirst,
     * waitDirectlyForInternet and disableInternal; most timers and callbacks re-check it before
     * acting, since it may have changed while they were pending.
     */
    internal var route: Route = Route.DIRECT

    /**
     * Part of the trust test in isTrustedConnected: a connected state counts at once only if a
     * non-connected state was seen since the last path change, otherwise only after 3 s.
     * resetTrust recomputes it; onCurrentConnectionState and onAccountChanged set it to true.
     */
    private var isReconnectSeen = true

    /**
     * Input of the debounced login pipeline built in ensureInitialized; the onLogin* entry points
     * push one request per screen event.
     */
    private val loginEvaluationSubject = PublishSubject.create<LoginEvaluationRequest>()

    /**
     * Posted by scheduleSwitchCheck with a delay; cancelled when the state leaves
     * connecting-to-proxy, when the mode is off, or when the route goes direct.
     */
    private val switchManagedProxyRunnable: Runnable = SwitchManagedProxyRunnable()

    /**
     * Posted by scheduleManagedProxyRecoveryRetry; each schedule cancels the previous post first,
     * so at most one recovery is pending.
     */
    private val recoverManagedProxyRunnable = Runnable { recoverManagedProxy() }

    /**
     * Posted 3 s after a network change by scheduleTunnelRestartOnNewNetwork; a new change cancels
     * the pending post, so a burst of changes leads to one decision.
     */
    private val restartTunnelOnNewNetworkRunnable = Runnable { restartTunnelOnNewNetwork() }

    /**
     * Keeps isAppInForeground current; that flag gates direct return probes, the Sentry reports
     * and whether tunnel time is counted as a foreground stretch.
     */
    private val appForegroundListener = object : ForegroundDetector.Listener {
        override fun onBecameForeground() {
            isAppInForeground = true
        }

        override fun onBecameBackground() {
            isAppInForeground = false
        }
    }

    /**
     * Registered once, as the system default-network callback, by registerNetworkCallback.
     */
    private val networkCallback: ConnectivityManager.NetworkCallback = ConnectionNetworkCallback()

    /**
     * The 2-minute watchdog of scheduleTunnelHealthCheck. Like the other disposables here, it
     * starts as an already disposed handle, so isDisposed checks and dispose calls work before
     * anything runs.
     */
    private var tunnelHealthCheckDisposable: Disposable = Disposables.disposed()

    /**
     * The running check of checkPathWhilePaused; while it is not disposed, further paused checks
     * return at once.
     */
    private var pausedPathCheckDisposable: Disposable = Disposables.disposed()

    /**
     * Subscription of the background openAuthBridge started by raiseAuthBridge.
     */
    private var authBridgeRaiseDisposable: Disposable = Disposables.disposed()

    /**
     * Subscription of warmPublicNodes; a new warm-up starts only when this one is disposed, which
     * for an RxJava lambda subscriber also happens once it completes or fails.
     */
    private var publicNodesWarmUpDisposable: Disposable = Disposables.disposed()

    /**
     * Guards throughImeSince and the stored tunnel usage, so a read-modify-write of the ledger
     * from the UI thread and one from getTunnelUsage or onAppSessionEnd cannot interleave.
     */
    private val tunnelTimeLock = Any()

    /**
     * Private nodes from the last heldPrivateNodes call; hasNodesWorthRacing and authBridgeNodes
     * read it without touching the store.
     */
    private var tunnelCandidates: List<TunnelNode> = emptyList()

    /**
     * The network the tunnel was last walked or raised on, set only by syncNetworkSignature;
     * isOnTunnelNetwork compares against it. Empty at start, so the first sync does not clear node
     * bans.
     */
    private var lastNetworkSignature: String = ""

    /**
     * Set by startTunnelAttempt with compareAndSet so only one walk runs; cleared by onWalkResult
     * for the current token or by cancelTunnelAttempt.
     */
    private val isTunnelAttemptInProgress = AtomicBoolean(false)

    /**
     * Accounts seen trusted-connected while the tunnel was active. A concurrent set, because
     * forgetCarriedAccounts clears it from whichever thread applies a port and again on the UI
     * thread.
     */
    internal val accountsCarriedByTunnel: MutableSet<Int> = ConcurrentHashMap.newKeySet<Int>()

    /**
     * Delay of the next switch check after a push from a connection_state origin; each use doubles
     * it up to 300 000 ms (30 s, 60 s, 120 s, 240 s, then 300 s), and a connected tunnel resets it
     * to 30 s.
     */
    private var switchRecheckDelayMs = 30000L

    /**
     * Lets ensureInitialized register observers once, though initialize, evaluateAndApply and the
     * login entry points all call it.
     */
    private val isInitialized = AtomicBoolean(false)

    /**
     * Elapsed-realtime moment the current account last left the connected state, 0 while
     * connected. It starts at process start, so a launch that never connects is timed from then.
     */
    private var directLostAt: Long = processStartElapsedRealtime

    /**
     * Earliest moment the direct trial counts from; moved forward on path, network, account and
     * route changes so time lost on an earlier path does not shorten a new trial.
     */
    internal var trialFloorAt: Long = processStartElapsedRealtime

    private val directTrialRunnable = Runnable { onDirectTrialTick() }

    /**
     * Posted 3100 ms after a path change whose trust was not granted at once, just past the 3000
     * ms window of isTrustedConnected. If the account is connected by then, the connection-state
     * handling is replayed, so trust is granted without waiting for a new event.
     */
    private val trustRecheckRunnable = Runnable {
        val currentAccount = getCurrentAccount()
        if (isConnectedState(currentAccount.connectionsManager().connectionState)) {
            didReceivedNotification(NotificationCenter.didUpdateConnectionState, currentAccount)
        }
    }

    /**
     * Network onNetworkMaybeChanged last acted on; separate from lastNetworkSignature, which
     * tracks where the tunnel was raised.
     */
    private var lastSeenNetwork: String = ""

    /**
     * Subscription of the running walk from startTunnelAttempt.
     */
    private var tunnelAttemptDisposable: Disposable = Disposables.disposed()

    /**
     * Not disposed while a direct probe runs; reportDecision then holds back a tunnel decision,
     * and checkReturnToDirect does not start a second probe unless a network move replaces it.
     */
    private var directProbeDisposable: Disposable = Disposables.disposed()

    /**
     * Backend reachability check from onNothingGotThrough; while it runs, isManagedFlowBusy is
     * true and connection events do not start another recovery.
     */
    private var internetCheckDisposable: Disposable = Disposables.disposed()

    /**
     * The 2-minute return ticker; scheduled when our path is pushed and cancelled when it is
     * removed.
     */
    private var returnCheckDisposable: Disposable = Disposables.disposed()

    /**
     * Loopback port Telegram was pointed at, 0 when none. Volatile because it is read from worker
     * threads, for example by holdsStoryPreloading and the paused check.
     */
    @Volatile private var activeTunnelPort = 0

    /**
     * While now() is below this, a bridge on the main slot counts as holding the tunnel; set to 10
     * minutes ahead when a bridge is raised and to 0 when it is released.
     */
    private var authBridgePinnedUntil = 0L

    /**
     * Port of the login bridge, 0 when none is up; volatile for the callers of isAuthBridgeActive
     * and authBridgePort on other threads.
     */
    @Volatile private var authBridgePort = 0

    /**
     * Raises of the login bridge not yet finished; while above 0, stopIdleTunnelEngine leaves the
     * engine running so a raise in progress is not cut off.
     */
    private var authBridgeRaisesInFlight = 0

    /**
     * Normalized eligible countries, cached by getConfiguredCountries; onRemoteConfigUpdated
     * resets it to null so the next read uses the new config.
     */
    @Volatile private var configuredCountries: Set<String>? = null

    /**
     * Login country and phone as last seen by the debounced login pipeline, both normalized;
     * loginPhoneCountryIso prefers the country derived from the phone.
     */
    private var currentLoginCountryIso: String? = null

    private var currentLoginPhoneNumber: String? = null

    /**
     * Read from worker threads by fetchPrivateNodes, hence volatile.
     */
    @Volatile private var isAppInForeground = false

    /**
     * True when the login bridge runs on its own instance 2 instead of the main slot; then it does
     * not hold the main tunnel, and releaseAuthBridge stops instance 2 rather than the main
     * engine.
     */
    private var isAuthBridgeOnOwnInstance = false

    /**
     * True from the first login screen event until clearLoginOverride; it enables fast start and
     * the login pipeline and selects the cold direct timeout.
     */
    private var isLoginActive = false

    /**
     * True once our SOCKS5 loopback settings are pushed, false once every proxy is taken down;
     * isManagedPathPushed reports just this flag.
     */
    private var isLoopbackApplied = false

    /**
     * A return probe that was wanted but could not run because the tunnel was held, the app was in
     * the background or the connection was paused; resumeDeferredReturn runs it later.
     */
    private var isReturnToDirectDeferred = false

    /**
     * Records whether the connection was paused when the last switch check was scheduled.
     */
    internal var isSwitchCheckDeferredByPause = false

    /**
     * Set by waitForNetwork; resumeAfterNetworkWait resumes recovery only while it is set, and it
     * also keeps the no-network log to one line per wait.
     */
    private var isWaitingForNetwork = false

    /**
     * Time from losing the connection to regaining it, as measured last by
     * onCurrentConnectionState; reported with direct and tunnel decisions.
     */
    private var lastTimeToConnectMs = 0L

    /**
     * Elapsed-realtime moment of the last path or network change; the trust window and the trial
     * floor count from it.
     */
    private var pathChangedAt = 0L

    /**
     * When the last paused check was admitted, limiting checks to one a minute.
     */
    private var pausedPathCheckAtMs = 0L

    /**
     * Recovery retries since the last success or reset; it selects the retry delay and, past 5,
     * stops retrying outside the foreground or without a session.
     */
    private var recoveryRetryCount = 0

    /**
     * Cached SIM country: empty means looked up and none found, null means not looked up yet.
     * onAppSessionStart resets it to null so a changed SIM is read again.
     */
    @Volatile private var simCountryIso: String? = null

    /**
     * now() when a foreground THROUGH_IME stretch began, 0 while none is open; guarded by
     * tunnelTimeLock.
     */
    private var throughImeSince = 0L

    /**
     * now() when our path began its current run of carrying Telegram, 0 when none; cleared on path
     * changes and by a slow foreground reconnect.
     */
    private var tunnelStreakSince = 0L

    /**
     * Network whose tunnel decision was held back until its direct probe ends; onDirectProbeResult
     * reports it then.
     */
    private var decisionAwaitingProbe: String? = null

    /**
     * Reason of a return to direct postponed because a port was held; resumeDeferredReturn replays
     * it.
     */
    private var deferredDirectSwitch: String? = null

    /**
     * Set by setCallInProgress from call code; together with a live call service it makes the
     * tunnel held.
     */
    @Volatile private var isCallInProgress = false

    /**
     * True after holdsStoryPreloading first held preloading, so resumeStoryPreloadingIfHeld
     * preloads again only after a real hold.
     */
    @Volatile private var isStoryPreloadingHeld = false

    /**
     * Account shown on a login screen; while set it replaces the selected account in
     * getCurrentAccount, and activeAccountChanged events then leave the trial alone.
     */
    private var currentAccountOverride: Int? = null

    /**
     * Dependencies are resolved lazily through Koin on first use, so none is touched before the
     * first call that needs it.
     */
    private val appConfigPreferenceHelper: AppConfigPreferenceHelper by inject()

    private val json: Json by inject()

    private val preferenceHelper: StableConnectionPreferenceHelper by inject()

    private val proxyInteractor: ProxyInteractor by inject()

    private val sessionInteractor: SessionInteractor by inject()

    private val schedulersProvider: SchedulersProvider by inject()

    /**
     * Outcome of the last direct probe on the current route, null after entering MANAGED or a
     * network change; it feeds decisions and Sentry tags.
     */
    private var lastDirectProbe: DirectProbeOutcome? = null

    /**
     * Decoded verdict book; readVerdicts fills it once and writeVerdict and clearVerdicts replace
     * it, so preferences are decoded only once per process.
     */
    private var verdictsCache: NetworkVerdicts? = null

    /**
     * Network where a block was earned but not yet proven by our path carrying Telegram;
     * onOurPathCarried then writes the BLOCK verdict, and a direct connect clears it.
     */
    private var pendingBlockNetwork: String? = null

    /**
     * Why the route last changed; reported with decisions and used by reportDecision to recognise
     * a fresh start after a network change.
     */
    private var routeReason: String = ""

    /**
     * Set when nothing got through while the internet is there; shown as RESTRICTED and blocks
     * automatic recovery from connection events until a retry clears it.
     */
    private var isRestricted: Boolean = false

    /**
     * True once startDirectFirst ran since the mode was last turned off; a second enable then only
     * re-arms the trial instead of restarting the route.
     */
    private var isRouteStarted = false

    /**
     * Set by retryNow and consumed by nodesToRace, so one Try again tap forces one fresh fetch of
     * private nodes.
     */
    @Volatile private var isPrivateNodesRefreshAsked = false

    /**
     * System.currentTimeMillis() of the last private-node request, 0 before any; used by
     * mayFetchPrivateNodes.
     */
    @Volatile private var lastPrivateNodesFetchAtMs = 0L

    /**
     * Text of the last reported decision, shown in debugAutoSummary.
     */
    private var lastDecision: String = "none"

    /**
     * Networks where a block was confirmed here rather than inherited through a shared verdict
     * key; isBlockCarriedOver is false for them.
     */
    private val blockConfirmedNetworks = mutableSetOf<String>()

    /**
     * Networks already reported to analytics this process; each network is reported once.
     */
    private val decidedNetworks = mutableSetOf<String>()

    /**
     * Networks already reported as having no answering node, one Sentry issue per network.
     */
    private val reportedSilentNetworks = mutableSetOf<String>()

    /**
     * Networks where the one blind try of our path without any sign of the internet was already
     * used.
     */
    private val blindTriedNetworks = mutableSetOf<String>()

    /**
     * Networks where a fast start already ran, at most once each per process.
     */
    private val fastStartedNetworks = mutableSetOf<String>()

    /**
     * Concurrent because fetchPrivateNodes runs on worker threads; one report of missing private
     * nodes per network.
     */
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
        // Trimmed input is either one vless link or a node record; nothing parsed returns false
        // and leaves the public store untouched.
        val parsed = parseDebugNodes(link.trim())
        if (parsed.isEmpty()) return false
        val stored = TunnelPublicNodeStore.load() + parsed
        // distinctBy keeps the first node of each fingerprint, so a node already stored wins over
        // a new copy and a repeated add does not grow the pool.
        val deduped = stored.distinctBy { it.fingerprint() }
        TunnelPublicNodeStore.store(deduped)
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} debug node | stored ${parsed.joinToString { it.host }}, public pool now ${deduped.size}"
            )
        }
        return true
    }

    /**
     * Calls off only a walk that is running: bumping walkToken makes its isCancelled test true
     * inside runTunnelAttempt and makes onWalkResult ignore what it returns. With no walk running,
     * nothing changes.
     */
    private fun cancelTunnelAttempt(reason: String) {
        if (isTunnelAttemptInProgress.getAndSet(false)) {
            walkToken++
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} tunnel flow | walk called off: $reason")
            }
        }
    }

    /**
     * Entry point for raising our path. A held port comes first, so a bridge or call is never torn
     * down; then a missing network turns into a wait; only then is a walk started. skipVerdict
     * true, passed by onWalkResult after a walk found nothing, skips the walk and falls back at
     * once with reason no_node_answered, while a false start with skipVerdict false gives
     * no_node_to_walk.
     */
    internal fun checkAndSwitchManagedProxy(origin: String, skipVerdict: Boolean = false) {
        if (!isPathWanted()) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} managed proxy flow | origin:$origin skip, our path is not wanted")
            }
            return
        }

        if (isTunnelHeld()) {
            // While the login bridge holds the main slot, Telegram is pointed at the bridge's port
            // instead of raising a second tunnel.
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
        isWaitingForNetwork = false
        // A pending recovery retry is dropped because this call makes the attempt itself.
        cancelManagedProxyRecoveryRetry()

        val started = !skipVerdict && startTunnelAttempt(origin)
        if (!started) fallbackToDirect(if (skipVerdict) "no_node_answered" else "no_node_to_walk")
    }

    // Result of the paused path check: replaces the tunnel when it no longer answers.
    private fun onPausedPathChecked(tunnelPort: Int, origin: String, networkOk: Boolean) {
        if (networkOk) return
        val manager = StableConnectionManager
        // Acts only if the same port is still active and Telegram is still not connected, so a
        // result about an older tunnel or an already recovered connection changes nothing.
        if (manager.isPathWanted() && activeTunnelPort == tunnelPort && manager.isPathStillDown()) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} paused check | the tunnel stopped answering")
            }
            manager.replaceBrokenTunnel(origin)
        }
    }

    /**
     * While our path is pushed, asks whether the direct route works again. isNetworkChecked marks
     * a call after a network move: it replaces a running probe, and when no probe can run it still
     * lets restartTunnelIfStalled raise the tunnel on the new network.
     */
    private fun checkReturnToDirect(origin: String, isNetworkChecked: Boolean = false) {
        if (!isPathWanted() || !isManagedPathPushed()) return
        // A probe already running normally wins; after a move its result would describe the old
        // network, so it is replaced.
        if (!directProbeDisposable.isDisposed) {
            if (!isNetworkChecked) return
            directProbeDisposable.dispose()
        }

        // A probe runs now only while no tunnel is held and the app is in the foreground and not paused.
        val canProbeNow = !isTunnelHeld() && isAppInForeground && getCurrentAccount().connectionsManager().pauseTime == 0L
        val signature = currentNetworkSignature()
        // DirectFirstPolicy decides from this network's fresh verdict and from whether a block
        // only reached it through a shared verdict key.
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
            // Deferred only when a probe was wanted but could not run now; resumeDeferredReturn
            // picks it up when the bridge or call lets go, and the next tick of the return ticker
            // checks again.
            isReturnToDirectDeferred = !canProbeNow && shouldAttempt

            if (isNetworkChecked) restartTunnelIfStalled()
        }
    }

    /**
     * Debug hook that overwrites the usage ledger: days 3 gives TimeUnit.DAYS.toMillis(3) = 259
     * 200 000 ms together with the count 3. Runs under tunnelTimeLock so it cannot interleave with
     * a ledger update.
     */
    @JvmStatic
    fun debugSetTunnelDays(days: Int) {
        synchronized(tunnelTimeLock) {
            writeTunnelUsage(TunnelUsage(TimeUnit.DAYS.toMillis(days.toLong()), days))
        }
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} tunnel usage | set to $days days")
        }
    }

    /**
     * Turns off a proxy the user configured when our path takes over or the mode is first enabled;
     * our own tunnel proxy is left alone.
     */
    private fun disableActiveUserProxyIfNeeded() {
        val currentProxy = SharedConfig.currentProxy
        if (SharedConfig.isProxyEnabled() && currentProxy != null && !isTunnelActive()) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} disabling user proxy | proxy:${formatProxy(currentProxy)}")
            }
            disableCurrentProxyConnection()
        }
    }

    /**
     * Takes every proxy down: the persisted settings, SharedConfig.currentProxy, the tunnel port
     * and the native proxy settings. It then runs onPathChanged, which resets trust and stops the
     * return ticker because isLoopbackApplied is now false, and posts proxySettingsChanged on the
     * UI thread.
     */
    private fun disableCurrentProxyConnection() {
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} disabling current proxy connection | currentProxy:${formatProxy(SharedConfig.currentProxy)}"
            )
        }
        clearPersistedProxySettings()
        SharedConfig.currentProxy = null
        // activeTunnelPort is cleared before the native settings change, so isTunnelActive is
        // already false for everything that follows.
        dropTunnelPath()
        ConnectionsManager.setProxySettings(false, null)

        isLoopbackApplied = false
        onPathChanged()
        postNotificationGloballyOnUi(NotificationCenter.proxySettingsChanged)
    }

    /**
     * Turns the mode off: persists it, resets the route to DIRECT and cancels every timer, probe,
     * walk and pending upgrade before removing our proxy, so nothing still pending can bring the
     * path back afterwards. reloadInterface is posted only when the mode really went from on to
     * off.
     */
    private fun disableInternal(origin: String) {
        val wasEnabled = preferenceHelper.isEnabled
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} mode disable | source:$origin, wasEnabled:$wasEnabled")
        }
        preferenceHelper.setEnabled(false)
        preferenceHelper.setAutoApplied(false)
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

        // Bumps walkToken for a running walk, so its late result only tidies the engine.
        cancelTunnelAttempt("mode_off")
        subscriptions.clear()

        // isLoopbackApplied is checked too, so settings pushed while the tunnel engine is already
        // gone are still removed.
        if (isTunnelActive() || isLoopbackApplied) disableCurrentProxyConnection()

        publishUiState()
        if (wasEnabled) postNotificationGloballyOnUi(NotificationCenter.reloadInterface)
    }

    @JvmStatic
    fun initialize() {
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} initialization")
        }
        // Migration runs before ensureInitialized, so the first evaluation sees the migrated
        // manual choice.
        migrateIfNeeded()
        ensureInitialized()
        ConnectionStallTracker.initialize()
        StableConnectionSaveTraffic.refresh()
        lastSeenNetwork = currentNetworkSignature()

        // A background stretch left from a process that ended is discarded rather than counted as
        // tunnel time.
        if (preferenceHelper.backgroundConnectedSince != 0L) {
            preferenceHelper.setBackgroundConnectedSince(0L)
        }

        // An explicit off choice with no recorded time gets one now, so getManualDisableTime has a
        // value.
        if (preferenceHelper.isManuallyEnabled == false
            && preferenceHelper.manualDisableTime == 0L
        ) {
            preferenceHelper.setManualDisableTime(now())
        }

        // Deferred to the first idle moment of the main looper; returning false removes the idle
        // handler, so this block runs once per initialize.
        Looper.getMainLooper().queue.addIdleHandler {
            SharedConfig.loadProxyList()
            removeLegacyManagedProxies()
            evaluateAndApply("startup")
            warmPublicNodes()
            false
        }
    }

    @JvmStatic
    fun isAuthBridgeNeeded(): Boolean {
        // The bridge is skipped only when Telegram is trusted-connected directly with neither an
        // app proxy nor a VPN in place; any one of those makes it needed.
        if (!SharedConfig.isProxyEnabled() && !DeviceHelper.isVpnActive() && isTelegramThroughDirectly()) {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d(
                    "${taggedTimber.tagPrefix} auth bridge | not raised: Telegram is through directly, with no proxy or VPN"
                )
            }
            return false
        }
        return true
    }

    @JvmStatic
    fun holdsStoryPreloading(): Boolean {
        // Preloading is held while the active tunnel runs on a public node or while saving traffic
        // is active. The first hold is recorded so resumeStoryPreloadingIfHeld can preload again
        // once neither applies; the flag is volatile because this may be called off the UI thread.
        val publicNodeHeld = activeTunnelPort > 0 && TunnelConnectionController.activeNode()?.isPrivate == false
        val save = publicNodeHeld || StableConnectionSaveTraffic.isActive()
        if (save && !isStoryPreloadingHeld) {
            isStoryPreloadingHeld = true
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d(
                    "${taggedTimber.tagPrefix} " +
                        if (publicNodeHeld) "story preloading held: the tunnel is on a public node"
                        else "story preloading held: saving traffic"
                )
            }
        }
        return save
    }

    /**
     * A second enable while a route already runs only re-arms the direct trial and fast start. A
     * first start clears a user proxy only on a real off-to-on change, then starts direct first.
     */
    private fun enableInternal(source: String) {
        val wasEnabled = preferenceHelper.isEnabled
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} mode enable | source:$source, wasEnabled:$wasEnabled, routeStarted:$isRouteStarted, route:$route"
            )
        }
        preferenceHelper.setEnabled(true)
        if (isRouteStarted) {
            if (route == Route.DIRECT) {
                armDirectTrial()
                maybeFastStart()
            }
            publishUiState()
            return
        }
        if (!wasEnabled) {
            disableActiveUserProxyIfNeeded()
        }
        startDirectFirst(source)
    }

    private fun ensureInitialized() {
        // compareAndSet lets exactly one caller register the observers, even if several entry
        // points race.
        if (!isInitialized.compareAndSet(false, true)) {
            return
        }
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} registering connection observers")
        }
        addConnectionObservers()
        NotificationCenter.getGlobalInstance().addObserver(this, NotificationCenter.passcodeDismissed)
        NotificationCenter.getGlobalInstance().addObserver(this, NotificationCenter.activeAccountChanged)
        // Login updates are debounced by 200 ms and compared on account, normalized country and
        // normalized phone, so a burst of keystrokes or the same values from another screen give
        // one evaluation. Example: " +44" followed by "+44" normalizes to the same value and the
        // second is dropped.
        loginEvaluationSubject
            .debounce(200, TimeUnit.MILLISECONDS, schedulersProvider.computation())
            .distinctUntilChanged { a, b ->
                a.account == b.account &&
                        normalizeCountryIso(a.countryIso) == normalizeCountryIso(b.countryIso) &&
                        normalizePhoneNumber(a.phoneNumber) == normalizePhoneNumber(b.phoneNumber)
            }
            .observeOn(schedulersProvider.ui())
            .subscribe { request ->
                if (!isLoginActive) {
                    // A request that arrives after clearLoginOverride belongs to a login screen
                    // that is gone and is ignored.
                    return@subscribe
                }
                currentLoginCountryIso = normalizeCountryIso(request.countryIso)
                currentLoginPhoneNumber = normalizePhoneNumber(request.phoneNumber)
                if (StorageGateway.isLogsEnabled()) {
                    taggedTimber.timber.d(
                        "${taggedTimber.tagPrefix} login | source:${request.source}, country:${loginPhoneCountryIso()}"
                    )
                }
                // The phone country becomes an analytics property only while no account is
                // activated, so logging into a further account does not overwrite it.
                if (UserConfig.getActivatedAccountsCount() == 0) {
                    publishLoginPhoneCountry()
                }
                warmPublicNodes()
                maybeFastStart()
            }
    }

    /**
     * Moves to MANAGED: stops the direct trial and the internet check, forgets the last probe,
     * optionally starts a direct probe, then tries to raise the tunnel. The probe starts before
     * checkAndSwitchManagedProxy, so a tunnel decision reached in the meantime waits for its
     * outcome in reportDecision.
     */
    private fun enterManagedRoute(routeReason: String, probe: ProbePurpose?) {
        AndroidUtilities.cancelRunOnUIThread(directTrialRunnable)
        internetCheckDisposable.dispose()
        deferredDirectSwitch = null
        route = Route.MANAGED
        // Qualified with the object name because the parameter of the same name shadows the field.
        StableConnectionManager.routeReason = routeReason
        isRestricted = false
        lastDirectProbe = null
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} route | our path wanted | reason:$routeReason")
        }
        probe?.let { startDirectProbe(it) }
        publishUiState()
        checkAndSwitchManagedProxy(routeReason)
    }

    /**
     * Maps feature availability and the manual choice to enable or disable. It first moves to the
     * main thread, because the route state, timers and runnables here are driven from the UI
     * thread.
     */
    private fun evaluateAndApply(source: String) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d(
                    "${taggedTimber.tagPrefix} mode evaluation | source:$source moved to the main thread"
                )
            }
            Handler(Looper.getMainLooper()).post { evaluateAndApply(source) }
            return
        }
        ensureInitialized()
        migrateIfNeeded()
        if (!isFeatureAvailable()) {
            if (!preferenceHelper.isEnabled) {
                if (StorageGateway.isLogsEnabled()) {
                    taggedTimber.timber.d(
                        "${taggedTimber.tagPrefix} mode evaluation | source:$source feature unavailable, nothing to clean"
                    )
                }
                return
            }
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d(
                    "${taggedTimber.tagPrefix} mode evaluation | source:$source feature unavailable, cleaning up"
                )
            }
            // Feature switched off remotely while the mode was on: cleaned up with a source suffix
            // that shows the remote cause.
            disableInternal(source + "_config_disabled")
            return
        }
        val manuallyEnabled = preferenceHelper.isManuallyEnabled
        // With no manual choice the mode is turned on automatically
        val shouldEnable = manuallyEnabled ?: true
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} mode evaluation | source:$source, manual:$manuallyEnabled, shouldEnable:$shouldEnable"
            )
        }
        // Auto-applied is stored only when the mode is on without an explicit user choice; an
        // explicit on or off clears it.
        preferenceHelper.setAutoApplied(shouldEnable && manuallyEnabled == null)
        if (shouldEnable) {
            enableInternal(source)
            return
        }
        disableInternal(source)
    }

    /**
     * Called when no walk could start or no node answered. A tunnel that is still active while
     * Telegram is connected is kept. Otherwise our proxy is removed and, while our path is still
     * wanted, onNothingGotThrough decides between restricted and waiting for internet; the route
     * stays MANAGED.
     */
    private fun fallbackToDirect(source: String) {
        if (isTunnelActive() &&
            isConnectedState(currentAccount.connectionsManager().connectionState)
        ) {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d(
                    "${taggedTimber.tagPrefix} fallback to direct skipped | reason:$source, Telegram is through the tunnel"
                )
            }
            publishUiState()
            return
        }
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} fallback to direct | reason:$source, tunnelActive:${isTunnelActive()}"
            )
        }

        if (isTunnelActive() || isLoopbackApplied) {
            disableCurrentProxyConnection()
        }
        postNotificationGloballyOnUi(NotificationCenter.proxySettingsChanged)
        if (isPathWanted()) {
            onNothingGotThrough()
        }
        publishUiState()
    }

    // Blocks the calling thread until the backend answers or the timeout runs out
    private fun fetchPrivateNodes(force: Boolean = false): List<TunnelNode> {
        // force (an asked-for refresh) shortens the minimum gap between requests from 60 s to 10 s
        // in mayFetchPrivateNodes. The request time is stored before the request, so a failing
        // request also counts toward the gap.
        if (!mayFetchPrivateNodes(force)) {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d(
                    "${taggedTimber.tagPrefix} private nodes | asked too recently, not asking again"
                )
            }
            return emptyList()
        }
        lastPrivateNodesFetchAtMs = System.currentTimeMillis()
        val fetched = runCatching {
            proxyInteractor.getPrivateNodes()
                .timeout(60, TimeUnit.SECONDS)
                .blockingFirst()
        }
        // Interruption of this worker, as when its subscription is disposed, is not treated as a
        // backend failure and is not reported.
        if (fetched.exceptionOrNull()?.cause is InterruptedException) {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.w("${taggedTimber.tagPrefix} private nodes | request called off")
            }
            return emptyList()
        }
        val result = fetched.getOrNull()
        // Only a Success whose data is a list counts, and of it only the PrivateNodeGrant items;
        // any other result gives an empty list.
        val nodes = ((result as? Result.Success<*>)?.data as? List<*>)?.filterIsInstance<PrivateNodeGrant>() ?: emptyList()
        if (nodes.isEmpty()) {
            val error = (result as? Result.Error<*>)?.error
            // Reason for the log and report: the error status, else the simple name of the thrown
            // cause, else "empty".
            val reason = error?.status?.toString()
                ?: fetched.exceptionOrNull()?.let { (it.cause ?: it).javaClass.simpleName }
                ?: "empty"
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.e("${taggedTimber.tagPrefix} private nodes | none handed out | $reason")
            }
            // Reported once per network, and only when the app could have reached the backend
            if ((error == null || !error.isNoConnectionStatus()) && hasNetworkForApp() && isAppInForeground
                && reportedNoPrivateNodesNetworks.add(currentNetworkSignature())
            ) {
                SentryHelper.captureIssue(
                    "private_nodes_unavailable",
                    "the backend handed out no private nodes",
                    mapOf("reason" to reason, SentryHelper.foregroundTag())
                )
            }
            return emptyList()
        }
        // Records are read one per grant in the same order, so zip pairs each grant with its
        // nodes; grants whose record yields no node are dropped. The rest replace the account's
        // stored grants and its quarantine is cleared.
        val parsedNodes = NodeRecordReader.readEach(nodes.map { it.record }, "api_private", true)
        val grants = nodes.zip(parsedNodes)
            .filter { (_, parsed) -> parsed.isNotEmpty() }
            .map { (grant, parsed) ->
                TunnelPrivateNodeStore.Grant(grant.grantId, grant.expiresAtSeconds, parsed)
            }
        TunnelPrivateNodeStore.store(tunnelAccountKey(), grants)
        TunnelLkgStore.clearQuarantine(tunnelAccountKey())
        // Reading back through heldPrivateNodes returns only nodes usable at this second and
        // refreshes tunnelCandidates.
        return heldPrivateNodes()
    }

    /**
     * The restricted state and its decision are reported once per stretch, but every call
     * schedules another recovery retry and republishes the state.
     */
    private fun markRestricted(network: String) {
        if (!isRestricted) {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d(
                    "${taggedTimber.tagPrefix} route | nothing got through on $network: restricted"
                )
            }
            isRestricted = true
            reportDecision("restricted", network)
        }
        scheduleManagedProxyRecoveryRetry()
        publishUiState()
    }


    /**
     * source is only logged; it is left out of the distinctUntilChanged comparison.
     */
    private class LoginEvaluationRequest(
        val account: Int,
        val countryIso: String?,
        val phoneNumber: String?,
        val source: String
    )

    /**
     * outcome null means no node was started; nothingAnswered carries the walk's details when no
     * node answered at all.
     */
    private class TunnelAttemptResult(
        val outcome: TunnelConnectionController.Outcome?,
        val nothingAnswered: TunnelConnectionController.NothingAnswered? = null
    )

    /**
     * Opens our path at once, at most once per network, when
     * [DirectFirstPolicy.shouldFastStart] says the login number and the
     * network's verdict call for it.
     */

    private fun maybeFastStart() {
        /**
         * Only on the DIRECT route during a login with network; our path is never fast-started for
         * a logged-in account.
         */
        if (!isEnabled() || route != Route.DIRECT || !isLoginActive) return
        if (!hasNetworkForApp()) return

        val network = currentNetworkSignature()
        /**
         * Each network gets at most one fast start per process, even if the route later returns to
         * direct.
         */
        if (network in fastStartedNetworks) return

        val isConnected = isConnectedState(connectionsManager(getCurrentAccount()).connectionState)
        val phoneCountry = loginPhoneCountryIso()

        /**
         * The policy weighs the login number's country against the configured countries, the
         * current connection and the network's fresh verdict.
         */
        if (!DirectFirstPolicy.shouldFastStart(true, phoneCountry, getConfiguredCountries(), isConnected, freshVerdict(network))) return

        fastStartedNetworks.add(network)
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} route | fast start on $network for a number from $phoneCountry")
        }
        enterManagedRoute("fast_start", ProbePurpose.FAST_START)
    }

    /**
     * Raises the first-help announcement once our path has carried Telegram on
     * a network where it is blocked. Once pending, it is offered again until shown.
     */

    private fun maybeRaiseFirstHelp() {
        if (preferenceHelper.isFirstHelpShown || !preferenceHelper.isFirstHelpEligible) return

        // The pending flag is stored, so once set the checks below are skipped and tryShow is
        // attempted again on each call until the notice is shown.
        if (!preferenceHelper.isFirstHelpPending) {
            if (!isCarryingTelegram()) return

            if (freshVerdict(currentNetworkSignature())?.kind != NetworkVerdictKind.BLOCK) return

            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} first help | due: our path carried Telegram where it is blocked")
            }
            preferenceHelper.setFirstHelpPending(true)
        }

        StableConnectionFirstHelpHelper.tryShow("through_ime")
    }

    /**
     * Runs once, guarded by isDirectFirstMigrated. Eligibility for the first-help notice is
     * derived from the earlier enable state, and StableConnectionMigration turns the stored manual
     * choice plus a proxy of the user's own at start into a new choice, which is stored only if it
     * differs.
     */
    private fun migrateIfNeeded() {
        if (preferenceHelper.isDirectFirstMigrated) return

        val enabled = preferenceHelper.isManuallyEnabled
        preferenceHelper.setFirstHelpEligible(StableConnectionMigration.isFirstHelpEligible(preferenceHelper.lastEnabledTime, preferenceHelper.isEnabled, enabled))

        val manual = StableConnectionMigration.manualChoice(enabled, isOwnProxyEnabledAtStart())

        if (manual != enabled) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} migration | a proxy of the user's own is on, the mode starts off")
            }
            preferenceHelper.setManuallyEnabled(manual)
        }

        preferenceHelper.setDirectFirstMigrated(true)

        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} migration | first help eligible:${preferenceHelper.isFirstHelpEligible}")
        }
    }

    /**
     * Which candidates a refresh should race: the public ones without an IME
     * session, otherwise the private ones held or fetched. A refresh the user
     * asked for fetches the private ones anew.
     */

    private fun nodesToRace(): List<TunnelNode> {
        // Read and cleared together, so one Try again tap forces one refetch; the flag is consumed
        // even on the branch without a session.
        val refreshAsked = isPrivateNodesRefreshAsked
        isPrivateNodesRefreshAsked = false

        if (!hasImeSession()) {
            val sources = PublicNodeSources
            // Runs on the walk's worker thread and may block while stale public sources are
            // refreshed.
            val got = sources.refreshIfStale()

            if (got.isNotEmpty()) {
                if (StorageGateway.isLogsEnabled) {
                    taggedTimber.timber.d("${taggedTimber.tagPrefix} no session yet, using ${got.size} public candidates (from ${sources.lastSource()}, stored ${TunnelPublicNodeStore.ageSeconds()}s ago)")
                }
            }

            return got
        }

        if (refreshAsked) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} private nodes | asking anew, the user tapped Try again")
            }
            val fresh = fetchPrivateNodes(true)

            // A failed forced fetch falls back to the private nodes already held.
            return fresh.ifEmpty { heldPrivateNodes() }
        }

        val held = heldPrivateNodes()

        if (held.isNotEmpty()) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} using ${held.size} private candidates")
            }

            return held
        }

        // No usable private node is held: fetched without force, subject to the 60 s gap.
        return fetchPrivateNodes()
    }

    /**
     * An IME session was obtained: brings the tunnel pool up to date and retries
     * a restricted path.
     */

    @JvmStatic
    fun onAuthSuccess() {
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} ime session obtained, checking the tunnel pool")
        }

        // A session makes private nodes available, so a tunnel on a public node may move to a
        // private one.
        upgradeToPrivateTunnelIfNeeded()

        if (isPathWanted() && isRestricted) retryRestrictedNow("auth_success")

        AndroidUtilities.runOnUIThread { StableConnectionFirstHelpHelper.tryShow("auth_success") }
    }

    /**
     * The outcome is always recorded for reports, but acted on only while enabled and still on the
     * probed network, so a probe from an earlier network changes no route. A tunnel decision held
     * back for this network is reported afterwards, and only if our path is carrying Telegram.
     */
    private fun onDirectProbeResult(purpose: ProbePurpose, network: String, outcome: DirectProbeOutcome) {
        lastDirectProbe = outcome

        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} direct probe | $purpose on $network: $outcome")
        }

        if (!isEnabled() || network != currentNetworkSignature()) return

        handleDirectProbeResult(purpose, network, outcome)

        if (decisionAwaitingProbe == network) {
            decisionAwaitingProbe = null
            if (isCarryingTelegram()) reportDecision("tunnel", network)
        }
    }

    /**
     * Direct-trial tick: once Telegram has not got through directly by the trial
     * deadline, moves to our path.
     */

    private fun onDirectTrialTick() {
        // Each return below leaves the trial unarmed; later connection events, network changes or
        // route changes arm it again.
        if (!isEnabled()) return

        if (route != Route.DIRECT) return

        val currentAccount = getCurrentAccount()
        val isConnected = isConnectedState(connectionsManager(currentAccount).connectionState)

        // Already connected, or the connection is paused: there is nothing to time.
        if (isConnected || connectionsManager(currentAccount).pauseTime != 0L) return

        if (!hasNetworkForApp()) {
            waitForNetwork("direct_trial")
            return
        }

        val now = SystemClock.elapsedRealtime()
        // The deadline combines directLostAt, trialFloorAt and the direct timeout through
        // DirectFirstPolicy; before it, the trial is re-armed for the time left.
        val deadline = DirectFirstPolicy.trialDeadline(directLostAt, trialFloorAt, directTimeoutMs())

        if (now < deadline) {
            armDirectTrial()
            return
        }

        val network = currentNetworkSignature()
        val presence = InternetPresence

        // Without any sign of the internet, our path is tried blind once per network, and only 30
        // s past the deadline while a usable network exists; otherwise the tick repeats every 5 s.
        // Example: deadline at 20 s, ticks at 20, 25 … 45 s keep waiting, the first tick at or
        // after 50 s enters MANAGED with blind_try.
        if (!presence.isOnline()) {
            val isNoAnswerPastTheWait = now >= deadline + 30000L
            val hasNotAttemptedBlindTry = network !in blindTriedNetworks

            if (isNoAnswerPastTheWait && hasNotAttemptedBlindTry && presence.hasUsableNetwork()) {
                blindTriedNetworks.add(network)
                if (StorageGateway.isLogsEnabled) {
                    taggedTimber.timber.d("${taggedTimber.tagPrefix} direct trial | no sign of the internet on $network, one try of our path")
                }
                enterManagedRoute("blind_try", null)
                return
            }

            AndroidUtilities.runOnUIThread(directTrialRunnable, 5000L)
            return
        }

        // A repeated stall is taken as a block without a probe; pendingBlockNetwork lets our path
        // confirm it once it carries Telegram.
        if (DirectFirstPolicy.isRepeatedStall(freshVerdict(network))) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} direct trial | Telegram stalled again on $network: a block, without a probe")
            }

            pendingBlockNetwork = network

            enterManagedRoute("repeated_stall", null)
            return
        }

        if (StorageGateway.isLogsEnabled) {
            // Measured from the later of losing the connection and the trial floor, the same
            // moments the deadline starts from.
            taggedTimber.timber.d("${taggedTimber.tagPrefix} direct trial | Telegram not through on $network after ${(now - maxOf(directLostAt, trialFloorAt)) / 1000}s")
        }

        // A first stall enters MANAGED and probes direct alongside, so the probe can earn the
        // block or rule it out.
        enterManagedRoute("stall", ProbePurpose.STALL)
    }

    /** Telegram got through directly before our path was up: back to DIRECT. */
    private fun onDirectWon() {
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} route | Telegram got through directly before our path was up")
        }

        // Everything started for our path is stopped before the route flips, so no late probe,
        // walk, switch check or retry can push it again.
        directProbeDisposable.dispose()
        decisionAwaitingProbe = null
        cancelTunnelAttempt("direct_won")
        AndroidUtilities.cancelRunOnUIThread(switchManagedProxyRunnable)
        cancelManagedProxyRecoveryRetry()
        route = Route.DIRECT
        routeReason = "direct_won"
        isRestricted = false
        pendingBlockNetwork = null
        onDirectConnected()
        // Stops the engine only if no tunnel, bridge, raise or call still uses it.
        stopIdleTunnelEngine()
        publishUiState()
    }

    /**
     * Reacts to a change of the network: drops what was learned on the old one
     * and picks the route for the new one.
     */

    internal fun onNetworkMaybeChanged(net: String = currentNetworkSignature()) {
        // Repeated notifications on the same network return here at once, so only real changes
        // reset trust and learned state.
        if (net == lastSeenNetwork) return

        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} network | $lastSeenNetwork -> $net, route:${route.toString()}")
        }

        lastSeenNetwork = net
        resetTrust()

        // The trial restarts from the latest path change instead of from when the connection was
        // lost on the earlier network.
        trialFloorAt = pathChangedAt

        directProbeDisposable.dispose()
        internetCheckDisposable.dispose()
        decisionAwaitingProbe = null
        deferredDirectSwitch = null

        if (!isEnabled() || !isRouteStarted) return

        if (route == Route.MANAGED) {
            routeReason = "network_changed"
            lastDirectProbe = null
        }

        // Whether the new network's fresh verdict puts it straight on our path.
        val gatedOnOurPath = DirectFirstPolicy.startsOnOurPath(freshVerdict(net))

        // Restricted belonged to the earlier network; the retry count starts over there.
        if (isRestricted) {
            isRestricted = false
            recoveryRetryCount = 0
        }

        when {
            // DIRECT with a block verdict moves to MANAGED, also probing direct when the block
            // only arrived through a shared key.
            route == Route.DIRECT && gatedOnOurPath -> enterManagedRoute("verdict_block", blockCheckOn(net))

            route == Route.DIRECT -> armDirectTrial()

            // MANAGED without a pushed path and no block goes back to direct; with a pushed path,
            // or with a block, the route is left as is here.
            !isManagedPathPushed() && !gatedOnOurPath -> switchToDirect("network_changed")
        }

        publishUiState()
    }

    @JvmStatic
    fun onRemoteConfigUpdated() {
        // Cleared first, so evaluation and the public pool warm-up read the new country list.
        configuredCountries = null

        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} remote config updated | stableConnectionEnabled:${this.appConfigPreferenceHelper.stableConnectionEnabled}, countries:${this.appConfigPreferenceHelper.stableConnectionCountries}")
        }

        evaluateAndApply("remote_config")
        publishUiState()

        StableConnectionSaveTraffic.refresh()

        StableConnectionFirstHelpHelper.tryShow("remote_config")
    }

    /**
     * Applies a finished walk on the UI thread. Checks run in order: stale token, path no longer
     * wanted, Telegram through directly, network moved, nothing answered, success. Only a walk
     * whose token matches clears isTunnelAttemptInProgress; a stale one only tidies the engine and
     * offers the private upgrade, because a newer walk owns the flag.
     */
    private fun onWalkResult(token: Long, origin: String, network: String, result: TunnelAttemptResult) {
        val outcome = result.outcome
        // A walk called off by a newer one applies nothing.
        if (token != walkToken) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} tunnel flow | origin:$origin called-off walk ended")
            }

            stopIdleTunnelEngine()
            upgradeToPrivateTunnelIfNeeded()

            return
        }

        isTunnelAttemptInProgress.set(false)

        if (!isPathWanted()) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} tunnel flow | origin:$origin our path no longer wanted, dropping the tunnel")
            }
            stopIdleTunnelEngine()

            return
        }

        // Telegram got through directly while the walk ran: our path is not needed.
        if (isTelegramThroughDirectly()) {
            onDirectWon()
            return
        }

        // The network changed during the walk: walk again on the new one.
        if (outcome == null && shouldWalkAgainAfterMove(origin, network)) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} tunnel flow | origin:$origin network changed mid-walk, walking again")
            }

            checkAndSwitchManagedProxy("network_changed")

            return
        }

        if (outcome == null) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} tunnel flow | origin:$origin no node answered, falling back")
            }
            // Reported before the retry call, which with skipVerdict true falls back without
            // walking again.
            result.nothingAnswered?.let(::reportNothingAnswered)
            checkAndSwitchManagedProxy(origin, true)

            return
        }

        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} tunnel flow | origin:$origin node:${outcome.node.publicIdentity()}, engine:${outcome.engineId}, port:${outcome.localPort}, latency:${outcome.latencyMs}ms")
        }
        // Success: Telegram is pointed at the node's local port.
        applyTunnelProxy(outcome.localPort)

        // If Telegram is still connecting to the proxy, a later switch check judges this push
        // again.
        scheduleSwitchCheckAfterPush(origin)
        upgradeToPrivateTunnelIfNeeded()
    }

    /**
     * Receives the bridge port, 0 when none could be raised; after a raise it is called on the UI
     * thread, and at once on the caller's thread when a bridge is already up.
     */
    fun interface AuthBridgeCallback {

        fun onResult(port: Int)

    }

    /**
     * The message lambda runs only when logging is on; isError wins over isWarning.
     */
    private inline fun log(isError: Boolean = false, isWarning: Boolean = false, message: () -> String) {
        if (StorageGateway.isLogsEnabled()) {
            val line = "${taggedTimber.tagPrefix} ${message()}"
            when {
                isError -> taggedTimber.timber.e(line)
                isWarning -> taggedTimber.timber.w(line)
                else -> taggedTimber.timber.d(line)
            }
        }
    }

    /**
     * Runs on a worker thread. It first tries up to three natively served nodes, each on instance
     * 2, and keeps the first whose port passes a health probe. While one is tried, its endpoint is
     * watched; a proven failure with a dead watch on the same network marks the endpoint as taking
     * no TCP, and later nodes on it are failed untried. If none works, up to three other nodes off
     * such endpoints go to shareOrStart on the main slot; 0 means nothing was raised.
     */
    private fun openAuthBridge(): Int {
        if (!hasNetworkForApp()) {
            log { "auth bridge | no network for the app" }
            return 0
        }
        if (authBridgeNodes().isEmpty()) {
            // Only an empty candidate list triggers an immediate refresh of the public sources.
            PublicNodeSources.refreshNow()
        }
        val nodes = authBridgeNodes()
        // Native and other nodes are capped at three each, which bounds how long a bridge raise
        // can take.
        val native = nodes.filter(TunnelCores::canServeNatively).take(3)
        val raw = nodes.filterNot(TunnelCores::canServeNatively).take(3)
        val network = currentNetworkSignature()
        val noTcp = HashSet<String>()
        native.forEachIndexed { index, node ->
            val endpoint = TunnelConnectionController.endpointOf(node)
            if (endpoint !in noTcp) {
                // The nodes still to be tried are passed to the watch as rivals.
                val rivals = (native.drop(index + 1) + raw)
                val watch = TunnelConnectionController.watchEndpoint(node, rivals)
                try {
                    val port = TunnelConnectionController.startOn(2, node)
                    val probe = if (port > 0) TunnelHealthProbe().probe(port) else null
                    if (probe?.alive == true) {
                        log { "auth bridge | dedicated tunnel via ${node.publicIdentity()}" }
                        isAuthBridgeOnOwnInstance = true
                        return port
                    }
                    TunnelConnectionController.stopInstance(2)
                    // Only a probe that ran and was not classed as hard_fail can let the endpoint
                    // be blamed.
                    val proven = probe != null && probe.failureClass != "hard_fail"
                    if (proven && watch?.isDead() == true && AppNetwork.isOn(network)) {
                        log {
                            "auth bridge | $endpoint takes no TCP connection, " +
                                "its other transports are skipped"
                        }
                        TunnelConnectionController.failNode(node, network, true)
                        noTcp.add(endpoint)
                    }
                } finally {
                    // Cancelled on every path, including the early return with a working port.
                    watch?.cancel()
                }
            } else {
                log { "auth bridge | ${node.publicIdentity()} skipped: $endpoint takes no TCP connection" }
                TunnelConnectionController.failNode(node, network, true)
            }
        }
        // Reaching this point means no dedicated instance is in use, so a raised bridge shares the
        // main slot.
        isAuthBridgeOnOwnInstance = false
        val (doomed, usable) = raw.partition { TunnelConnectionController.endpointOf(it) in noTcp }
        doomed.forEach { TunnelConnectionController.failNode(it, network, true) }
        // The network is read again after the native attempts, and shareOrStart is told to stop
        // once the app leaves it.
        val network2 = currentNetworkSignature()
        val sharedPort = TunnelConnectionController.shareOrStart(
            usable,
            network2,
            tunnelAccountKey()
        ) { AppNetwork.isOn(network2) }
        if (sharedPort > 0) {
            log { "auth bridge | on the main slot, 127.0.0.1:$sharedPort" }
        }
        return sharedPort
    }

    /**
     * flowing separates a node that stopped carrying Telegram from one that never carried
     * anything, and its inverse is passed to failNode.
     */
    internal fun parkStalledTunnelNode(flowing: Boolean) {
        val node = TunnelConnectionController.activeNode() ?: return
        val network = syncNetworkSignature()
        log {
            if (flowing) "tunnel flow | ${node.publicIdentity()} stopped carrying Telegram, parking it"
            else "tunnel flow | ${node.publicIdentity()} has carried nothing since it was applied, parking it"
        }
        TunnelConnectionController.failNode(node, network, !flowing)
    }

    /**
     * Side effects run only on a real change of the state: tunnel time, traffic saving, and for
     * THROUGH_IME the first-help check.
     */
    private fun publishUiState() {
        val state = buildUiState()
        if (uiStateSubject.value == state) return
        log { "ui state updated | available:${state.isAvailable} enabled:${state.isEnabled} status:${state.status}" }
        trackTunnelTime(state)
        uiStateSubject.onNext(state)
        StableConnectionSaveTraffic.refresh()
        if (state.status == StableConnectionStatus.THROUGH_IME) {
            maybeRaiseFirstHelp()
        }
    }

    /**
     * On success the bridge pins the main slot for 600 000 ms (10 minutes) of now(), starts its
     * service and, if Telegram has no tunnel, rides it. With no port, the lack of network is only
     * warned, while a failure with network is reported with the node count and whether the Xray
     * core is available.
     */
    private fun onAuthBridgeRaised(callback: AuthBridgeCallback, port: Int) {
        authBridgeRaisesInFlight--
        authBridgePort = port
        if (port > 0) {
            authBridgePinnedUntil = now() + 600_000L
            AuthBridgeService.start(port)
            log { "auth bridge | listening on 127.0.0.1:$port" }
            rideAuthBridgeIfNeeded()
        } else if (!hasNetworkForApp()) {
            log(isWarning = true) { "auth bridge | nothing raised, no network for the app" }
        } else {
            log(isError = true) { "auth bridge | nothing could be raised" }
            SentryHelper.captureIssue(
                "auth_bridge_unavailable",
                "no node could carry the login bridge",
                mapOf(
                    "nodes" to authBridgeNodes().size.toString(),
                    "xray" to XrayCore.isAvailable.toString(),
                    SentryHelper.foregroundTag()
                )
            )
        }
        // With the pin set, a bridge on the main slot keeps its engine; after a failure an idle
        // main engine is stopped.
        stopIdleTunnelEngine()
        callback.onResult(port)
    }

    /**
     * Run by recoverManagedProxyRunnable; it clears restricted before trying so a failed attempt
     * marks it again and schedules the next retry.
     */
    private fun recoverManagedProxy() {
        if (!isPathWanted() || isTunnelActive()) {
            log { "recovery skipped | enabled:${isEnabled()}, tunnelActive:${isTunnelActive()}" }
            return
        }
        if (!hasNetworkForApp()) {
            waitForNetwork("scheduled_recovery")
            return
        }
        log { "recovery start" }
        isRestricted = false
        checkAndSwitchManagedProxy("scheduled_recovery")
        publishUiState()
    }

    @JvmStatic
    fun releaseAuthBridge() {
        // Idempotent: nothing happens when no bridge is up.
        if (authBridgePort == 0) return
        log { "auth bridge | released" }
        authBridgePort = 0
        authBridgePinnedUntil = 0L
        AuthBridgeService.stop()
        // A dedicated bridge stops instance 2; a shared one stops the main engine only if it has
        // become idle.
        if (isAuthBridgeOnOwnInstance) {
            TunnelConnectionController.stopInstance(2)
        } else {
            stopIdleTunnelEngine()
        }
        isAuthBridgeOnOwnInstance = false
        // With the bridge gone, a public tunnel may move to a private node and a return to direct
        // held back by the bridge may proceed.
        upgradeToPrivateTunnelIfNeeded()
        resumeDeferredReturn("auth_bridge_released")
    }

    private fun removeLegacyManagedProxies() {
        // Deletes saved proxies whose address, port, user, password and secret match stored legacy
        // signatures; the signatures are forgotten even when none matched.
        val signatures = preferenceHelper.legacyManagedProxySignatures ?: return
        val removed = SharedConfig.proxyList
            .filter { toProxySignature(it) in signatures }
        removed.forEach(SharedConfig::deleteProxy)
        preferenceHelper.clearLegacyManagedProxies()
        log { "legacy managed proxies removed | count:${removed.size}" }
        if (removed.isNotEmpty()) {
            postNotificationGloballyOnUi(NotificationCenter.proxySettingsChanged)
        }
    }

    /**
     * Keeps the tunnel while held, offline, when the network changed during the probe, or when a
     * walk holds the engine. The node is blamed only when the tunnel is still on the network it
     * was raised on; after a move it is replaced without failing the node.
     */
    private fun replaceBrokenTunnel(networkAtCheck: String) {
        if (isTunnelHeld()) {
            log { "tunnel watchdog | leaving the tunnel alone, something is using it" }
            return
        }
        if (!hasNetworkForApp()) {
            log { "tunnel watchdog | no network for the app, keeping the tunnel" }
            return
        }
        if (currentNetworkSignature() != networkAtCheck) {
            log { "tunnel watchdog | network changed during the probe, keeping the tunnel" }
            return
        }
        val failed = TunnelConnectionController.activeNode()
        if (isOnTunnelNetwork()) {
            log(isError = true) { "tunnel watchdog | ${failed?.publicIdentity().orEmpty()} stopped answering, replacing it" }
            failed?.let { TunnelConnectionController.failNode(it, syncNetworkSignature(), false) }
        } else {
            log { "tunnel watchdog | raised on $lastNetworkSignature, silent on $networkAtCheck: replacing it, no blame" }
        }
        if (!TunnelConnectionController.stopUnlessWalking()) {
            log { "tunnel watchdog | a walk holds the engine, replaced on the next check" }
            return
        }
        // The watchdog and the port are cleared before the new walk, so the old port is not judged
        // while the replacement is raised.
        cancelTunnelHealthCheck()
        activeTunnelPort = 0
        checkAndSwitchManagedProxy("tunnel_watchdog")
    }

    private fun reportDecision(outcome: String, network: String) {
        // The sentinel network value and networks already reported are skipped, so each network
        // gives at most one analytics decision per process.
        if (network == "none") return
        if (network in decidedNetworks) return
        // A tunnel decision is held back while a direct probe runs or is still due on this network.
        val freshStart = routeReason == "network_changed" && lastDirectProbe == null &&
            DirectFirstPolicy.shouldProbeReturn(
                freshVerdict(network),
                isBlockCarriedOver(network)
            )
        // A tunnel decision waits while a probe runs or, after a network change, while a return
        // probe is still due, because the probe may show direct works and change the outcome.
        if (outcome == "tunnel" && (!directProbeDisposable.isDisposed || freshStart)) {
            decisionAwaitingProbe = network
            return
        }
        decidedNetworks.add(network)
        val appLogin = isLoginActive || !currentAccount.userConfig().isClientActivated()
        // Restricted is timed from when the connection was lost, or from the trial floor while
        // connected; other outcomes use the last time to connect. Negative values are sent as 0.
        val elapsedMs = if (outcome == "restricted") {
            SystemClock.elapsedRealtime() - (directLostAt.takeIf { it != 0L } ?: trialFloorAt)
        } else {
            lastTimeToConnectMs
        }
        val probe = directProbeName()
        lastDecision = "$outcome on $network, reason:$routeReason, probe:$probe"
        log { "decision | $lastDecision, ${elapsedMs}ms" }
        AnalyticsManager.trackEvent(
            AnalyticsEvent.StableConnectionDecision(
                outcome,
                if (appLogin) "login" else "app",
                elapsedMs.coerceAtLeast(0L),
                routeReason,
                probe
            )
        )
    }

    // Raises the tunnel again after the network changed under it, unless something keeps it as is.
    private fun restartTunnelIfStalled() {
        if (!isOnTunnelNetwork() && isPathWanted() && isTunnelActive()) {
            val change = "$lastNetworkSignature -> ${currentNetworkSignature()}"
            // The first matching reason keeps the tunnel: a working connection, a held port, a
            // walk, no network, then no nodes to walk.
            val keepReason = when {
                isConnectedState(connectionsManager(currentAccount).connectionState) -> "Telegram is through it"
                isTunnelHeld() -> "a port is in use"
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
                cancelTunnelHealthCheck()
                activeTunnelPort = 0
                publishUiState()
                checkAndSwitchManagedProxy("network_changed")
            }
        }
    }

    /**
     * On DIRECT, the trial restarts from now with its full timeout; on MANAGED without a tunnel or
     * walk, retries reset and the tunnel is raised again.
     */
    internal fun resumeRecovery(source: String) {
        isWaitingForNetwork = false
        if (isEnabled() && route == Route.DIRECT) {
            trialFloorAt = SystemClock.elapsedRealtime()
            armDirectTrial()
            return
        }
        if (isPathWanted() && !isTunnelActive() && !isTunnelAttemptInProgress.get()) {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} recovery resumed | source:$source")
            }
            recoveryRetryCount = 0
            isRestricted = false
            checkAndSwitchManagedProxy(source)
            publishUiState()
        }
    }

    /**
     * Skips the retry backoff and tries at once; with a session, node bans are cleared first, so
     * previously failed private nodes are tried again.
     */
    private fun retryRestrictedNow(source: String) {
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} route | retrying a restricted network now | source:$source"
            )
        }
        recoveryRetryCount = 0
        isRestricted = false
        cancelManagedProxyRecoveryRetry()
        if (hasImeSession()) {
            TunnelConnectionController.onNetworkChanged()
        }
        checkAndSwitchManagedProxy(source)
        publishUiState()
    }

    private fun rideAuthBridgeIfNeeded(): Boolean {
        // Only when our path is wanted, the bridge pins the main slot and no tunnel of our own is
        // active.
        if (isPathWanted() && isAuthBridgeOnMainSlot() && !isTunnelActive()) {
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
        if (isPathWanted() && !isTunnelActive()) {
            // Up to five retries, after that only in the foreground with a session. The delay is
            // read for the count before it is increased, so the first retry uses the delay for 0.
            if (recoveryRetryCount < 5 || mayRetryPastLimit()) {
                val restrictedRetryDelayMs = DirectFirstPolicy.restrictedRetryDelayMs(recoveryRetryCount)
                recoveryRetryCount++
                if (StorageGateway.isLogsEnabled()) {
                    taggedTimber.timber.d(
                        "${taggedTimber.tagPrefix} recovery retry scheduled | attempt:$recoveryRetryCount," +
                            " delayMs:$restrictedRetryDelayMs"
                    )
                }
                // Cancelled first so only one recovery is pending.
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
                    "${taggedTimber.tagPrefix} recovery retry skipped | enabled:${isEnabled()}," +
                        " tunnelActive:${isTunnelActive()}"
                )
            }
        }
    }

    private fun scheduleSwitchCheckAfterPush(origin: String) {
        // 4: connecting to proxy
        if (connectionsManager(currentAccount).connectionState == 4 && userConfig().isClientActivated) {
            // A push that came from a connection_state check backs off: 30 s, then 60 s, up to 300
            // s; any other origin gets the default 10 s check.
            if (origin == "connection_state") {
                val delayMs = switchRecheckDelayMs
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
        // Volatile write, since call code may call this from its own threads; the release work
        // below is posted to the UI thread.
        this.isCallInProgress = isCallInProgress
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} call ${if (isCallInProgress) "started" else "ended"}," +
                    " tunnel ${if (isCallInProgress) "held" else "released"}"
            )
        }
        // When the call ends, an idle engine is stopped and a return to direct held back by the
        // call may proceed.
        if (!isCallInProgress) {
            AndroidUtilities.runOnUIThread {
                stopIdleTunnelEngine()
                resumeDeferredReturn("call_ended")
            }
        }
    }

    @JvmStatic
    fun setDebugForcedEnabled(enabled: Boolean) {
        // The stored override takes effect only in debug builds, through isDebugForced.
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
        // An explicit choice replaces the automatic default for good; turning off also records the
        // time and tells the connection hint.
        preferenceHelper.setManuallyEnabled(enabled)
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
        if (DirectFirstPolicy.startsOnOurPath(freshVerdict(signature))) {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d(
                    "${taggedTimber.tagPrefix} route | $signature has a block on record, our path at once" +
                        " | source:$reason"
                )
            }
            enterManagedRoute(routeReason = "verdict_block", probe = blockCheckOn(signature))
            return
        }
        route = Route.DIRECT
        routeReason = reason
        // A loopback left from before is removed so the direct trial really runs without the
        // tunnel.
        if (isManagedPathPushed()) {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d(
                    "${taggedTimber.tagPrefix} route | direct first on $signature, dropping the path left from before"
                )
            }
            disableCurrentProxyConnection()
        }
        // Arming does nothing if Telegram is already trusted-connected directly.
        armDirectTrial()
        maybeFastStart()
        publishUiState()
    }

    private fun startDirectProbe(purpose: ProbePurpose) {
        // Replaces any running probe; the network is captured now so the result can be matched
        // with the network at completion.
        directProbeDisposable.dispose()
        val signature = currentNetworkSignature()
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} direct probe | $purpose on $signature")
        }
        directProbeDisposable = DirectPathProbe.probe(signature)
            .observeOn(schedulersProvider.ui())
            .subscribe(
                { outcome -> onDirectProbeResult(purpose, signature, outcome) },
                { error -> onDirectProbeError(purpose, signature, error) }
            )
    }

    // A probe that errors out proves nothing either way.
    private fun onDirectProbeError(purpose: ProbePurpose, network: String, error: Throwable) {
        taggedTimber.e(error, "direct probe | $purpose on $network failed")
        onDirectProbeResult(purpose, network, DirectProbeOutcome.INCONCLUSIVE)
    }

    // A walk that throws ends like one that found no node.
    private fun onTunnelAttemptError(token: Long, origin: String, network: String, error: Throwable) {
        taggedTimber.e(error, "tunnel flow | origin:$origin attempt failed")
        onTunnelAttemptResult(token, origin, network, TunnelAttemptResult(null))
    }

    private fun onPrivateNodesCheckFailed(error: Throwable) {
        taggedTimber.e(error, "private nodes | check failed, staying on the public node")
    }

    private fun startTunnelAttempt(origin: String): Boolean {
        // Returns true while a walk runs or starts, false only when none runs and no nodes are
        // worth racing. The cheap check comes first, and compareAndSet then makes sure only one
        // walk starts.
        if (!isTunnelAttemptInProgress.get() && !hasNodesWorthRacing()) {
            return false
        }
        if (!isTunnelAttemptInProgress.compareAndSet(false, true)) {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d(
                    "${taggedTimber.tagPrefix} tunnel flow | origin:$origin an attempt is already in flight"
                )
            }
            return true
        }
        // May clear node bans when the network differs from the one of the last walk.
        val signature = syncNetworkSignature()
        val accountKey = tunnelAccountKey()
        // The walk's token; a newer walk or cancelTunnelAttempt changes walkToken, which cancels
        // this one.
        val token = ++walkToken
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
        if (isTunnelHeld()) {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d(
                    "${taggedTimber.tagPrefix} route | back to direct deferred, a port is in use | reason:$reason"
                )
            }
            // Only the latest reason is kept; resumeDeferredReturn replays it once the port is
            // released.
            deferredDirectSwitch = reason
            return
        }
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} route | back to direct | reason:$reason")
        }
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
        if (isManagedPathPushed() || isTunnelActive()) {
            disableCurrentProxyConnection()
        } else {
            // No path pushed and no tunnel active: only an idle engine may be left.
            stopIdleTunnelEngine()
        }
        // The trial counts from now, so the direct route gets its full timeout.
        trialFloorAt = SystemClock.elapsedRealtime()
        armDirectTrial()
        publishUiState()
    }


    /**
     * HEALTHY and DEAD settle the tunnel's state at once, NEEDS_PROBE asks for a probe, and
     * NO_NETWORK ticks are dropped without judging the node.
     */
    private enum class TunnelVerdict { HEALTHY, NEEDS_PROBE, DEAD, NO_NETWORK }

    /**
     * Returns the current signature and records it as the tunnel's network; a change from a
     * non-empty previous signature clears node bans.
     */
    private fun syncNetworkSignature(): String =
        currentNetworkSignature().also { signature ->
            if (signature != lastNetworkSignature) {
                if (lastNetworkSignature.isNotEmpty()) {
                    taggedTimber.d("network changed | $lastNetworkSignature -> $signature, clearing node bans")
                    TunnelConnectionController.onNetworkChanged()
                }
                lastNetworkSignature = signature
            }
        }

    private fun tunnelVerdict(): TunnelVerdict = when {
        // without a network for the app the node is not judged
        !hasNetworkForApp() -> {
            taggedTimber.d("tunnel watchdog | no network for the app, the node is not judged")
            TunnelVerdict.NO_NETWORK
        }
        // A running port that differs from the applied one means the engine behind Telegram's
        // proxy is gone.
        TunnelConnectionController.runningPort() != activeTunnelPort -> {
            taggedTimber.e { "tunnel watchdog | nothing is listening on $activeTunnelPort any more" }
            TunnelVerdict.DEAD
        }
        isConnectedState(connectionsManager(currentAccount).connectionState) -> TunnelVerdict.HEALTHY
        else -> TunnelVerdict.NEEDS_PROBE
    }

    /**
     * Moves a tunnel off its public node once a private node is ready, but only while our path is
     * wanted, nothing holds the tunnel, the tunnel is still on a public node and no walk owns the
     * engine.
     */
    private fun onPrivateNodeChecked(node: TunnelNode, privateReady: Boolean) {
        if (!privateReady) {
            taggedTimber.d("staying on the public node ${node.publicIdentity()}: no private node to move to yet")
            return
        }

        // Once a private node is ready, the public node in use is left.
        if (!isPathWanted() || isTunnelHeld()) return
        val onPublicNow = TunnelConnectionController.activeNode()?.isPrivate == false
        if (!onPublicNow) return

        // The public node is only stopped when no walk is under way.
        if (!TunnelConnectionController.stopUnlessWalking()) {
            taggedTimber.d("moving off the public node postponed: a walk is under way")
            return
        }
        taggedTimber.d("moving off the public node ${node.publicIdentity()}: a session is in hand")
        // Watchdog and port are cleared before the walk, which then races private nodes because a
        // session is in hand.
        cancelTunnelHealthCheck()
        activeTunnelPort = 0
        checkAndSwitchManagedProxy("private_pool_upgrade")
    }

    /**
     * Nothing got through and the internet itself seems absent: the route goes back to DIRECT and
     * its trial is armed, and no block is assumed.
     */
    private fun waitDirectlyForInternet(network: String) {
        taggedTimber.d("route | nothing got through and no sign of the internet on $network, waiting directly")
        route = Route.DIRECT
        routeReason = "no_internet"
        pendingBlockNetwork = null
        armDirectTrial()
        publishUiState()
    }

    private fun waitForNetwork(source: String) {
        if (!isWaitingForNetwork) {
            taggedTimber.d("no network for the app, waiting for it | source:$source")
        }
        // Recovery retries stop while waiting; resumeAfterNetworkWait restarts recovery when the
        // network is back.
        isWaitingForNetwork = true
        cancelManagedProxyRecoveryRetry()
        publishUiState()
    }

    private fun onPublicPoolWarmed(nodes: List<TunnelNode>) {
        taggedTimber.d("public pool warmed | ${nodes.size} candidates")
    }

    private fun writeVerdict(network: String, kind: NetworkVerdictKind) {
        // Stored under the network's verdict key, which several signatures can share, with the
        // TTL; cache and preferences are updated together. A BLOCK also marks this exact network
        // confirmed, so isBlockCarriedOver is false for it.
        val key = AppNetwork.verdictKey(network)
        val previous = readVerdicts()
        val updated = NetworkVerdictBook.put(
            previous,
            key,
            kind,
            now(),
            verdictTtlMs(),
        )
        verdictsCache = updated
        preferenceHelper.setNetworkVerdictsJson(json.encodeToString(NetworkVerdicts.serializer(), updated))
        if (kind == NetworkVerdictKind.BLOCK) blockConfirmedNetworks.add(network)
        taggedTimber.d("verdict | $network${if (key != network) " as $key" else ""}: $kind")
    }

    /**
     * Handles passcode dismissal, account switches and per-account connection-state changes. A
     * connection event first refreshes the network and carried accounts, then updates connect
     * timing, then acts by route: DIRECT records a trusted connect or re-arms the trial, and
     * MANAGED detects a direct win, recovers a missing tunnel, or manages the switch check.
     */
    override fun didReceivedNotification(id: Int, account: Int, vararg args: Any?) {
        when (id) {
            NotificationCenter.passcodeDismissed -> {
                StableConnectionFirstHelpHelper.tryShow("passcode_dismissed")
            }
            NotificationCenter.activeAccountChanged -> {
                // While a login screen overrides the account, switching the selected account does
                // not touch the trial.
                if (currentAccountOverride == null) onAccountChanged()
                publishUiState()
            }
            NotificationCenter.didUpdateConnectionState -> {
                // Events from other accounts do not read the network again; passing
                // lastSeenNetwork makes onNetworkMaybeChanged return at once.
                val signature = if (account == currentAccount) currentNetworkSignature() else lastSeenNetwork
                onNetworkMaybeChanged(signature)

                // remember the accounts that got connected through the tunnel
                if (isTunnelActive() && isTrustedConnected(account)) {
                    accountsCarriedByTunnel.add(account)
                }

                // Everything after this reacts only to the account in use.
                if (account != currentAccount) return

                val state = connectionsManager(account).connectionState
                onCurrentConnectionState(state)
                taggedTimber.d(
                    "connection state event | account:$account, state:${connectionStateToString(state)}, enabled:${isEnabled()}, " +
                        "route:$route, tunnelActive:${isTunnelActive()}",
                )

                if (!isEnabled()) {
                    AndroidUtilities.cancelRunOnUIThread(switchManagedProxyRunnable)
                    cancelManagedProxyRecoveryRetry()
                    cancelTunnelHealthCheck()
                    publishUiState()
                    return
                }

                if (route == Route.DIRECT) {
                    if (isConnectedState(state) && isTrustedConnected(account)) {
                        // A trusted direct connect writes the verdict and the decision; with our
                        // loopback still pushed, the connection is through the tunnel and is not
                        // counted as direct.
                        if (!isManagedPathPushed()) onDirectConnected(signature)
                    } else {
                        armDirectTrial()
                    }
                    publishUiState()
                    return
                }

                // the direct path connected while the managed path was not pushed
                if (isConnectedState(state) && !isManagedPathPushed() && isTrustedConnected(account)) {
                    onDirectWon()
                    return
                }

                // MANAGED without an active tunnel: try again, unless restricted or a walk or
                // internet check is already running.
                if (!isTunnelActive()) {
                    AndroidUtilities.cancelRunOnUIThread(switchManagedProxyRunnable)
                    val hasNetwork = hasNetworkForApp()
                    if (hasNetwork && !isRestricted && !isManagedFlowBusy()) {
                        taggedTimber.d("managed proxy missing, trying recovery")
                        cancelManagedProxyRecoveryRetry()
                        publishUiState()
                        checkAndSwitchManagedProxy("connection_state_recover")
                        return
                    }
                    if (!hasNetwork) waitForNetwork("connection_state")
                    publishUiState()
                    return
                }

                // A trusted connection through the tunnel resets the recovery and switch-check
                // backoffs and counts as our path carrying Telegram.
                if (isConnectedState(state) && isTrustedConnected(account)) {
                    taggedTimber.d("managed proxy connected")
                    recoveryRetryCount = 0
                    switchRecheckDelayMs = 30_000
                    cancelManagedProxyRecoveryRetry()
                    onOurPathCarried()
                }

                // Still connecting to the proxy: the switch check judges the tunnel after a delay;
                // any other state cancels that check.
                if (state == ConnectionsManager.ConnectionStateConnectingToProxy) {
                    taggedTimber.d("connecting to proxy, scheduling delayed switch check")
                    scheduleSwitchCheck()
                } else {
                    AndroidUtilities.cancelRunOnUIThread(switchManagedProxyRunnable)
                }

                publishUiState()
            }
        }
    }

    internal fun resumeStoryPreloadingIfHeld() {
        // Nothing to do unless preloading was held and no longer needs to be.
        if (!isStoryPreloadingHeld || holdsStoryPreloading()) return
        isStoryPreloadingHeld = false
        taggedTimber.d("story preloading resumed")
        // preload the dialog stories of every activated account again
        for (accountNum in 0 until UserConfig.MAX_ACCOUNT_COUNT) {
            if (!userConfig(accountNum).isClientActivated) continue
            val controller = MessagesController.getInstance(accountNum).storiesController ?: continue
            for (entity in controller.dialogListStories) {
                controller.preloadUserStories(entity)
            }
        }
    }

    @JvmStatic
    fun onCallFailed(version: String?, error: String?, established: Boolean) {
        // Only calls announced through setCallInProgress are reported, and not when there is no
        // network; the network tag keeps only the part before the first colon.
        if (!isCallInProgress) return
        taggedTimber.w("call through the tunnel failed | version:$version, error:$error, established:$established")
        if (!hasNetworkForApp()) return
        SentryHelper.captureIssue(
            "tunnel_call_failed",
            "a call through the tunnel failed",
            mapOf(
                "version" to version.orEmpty(),
                "error" to error.orEmpty(),
                "established" to established.toString(),
                "transport" to TunnelConnectionController.activeNode()?.transport.orEmpty(),
                "pool" to TunnelConnectionController.activeNode()?.let { if (it.isPrivate) "private" else "public" }.orEmpty(),
                "network" to currentNetworkSignature().substringBefore(':'),
                SentryHelper.foregroundTag(),
            ),
        )
    }

    @JvmStatic
    fun authBridgeNodeCount(): Int = try {
        authBridgeNodes().size
    } catch (error: Exception) {
        error.timberErr()
        0
    }

    private fun authBridgeNodes(): List<TunnelNode> {
        // Last-known-good node first, then private candidates, then the public store; distinctBy
        // keeps the first copy, so the last-known-good entry wins.
        val lkgNode = try {
            TunnelLkgStore.load(tunnelAccountKey())?.node
        } catch (error: Exception) {
            error.timberErr()
            null
        }
        return (listOfNotNull(lkgNode) + tunnelCandidates + TunnelPublicNodeStore.load())
            .distinctBy { it.fingerprint() }
    }

    private fun bootCount(): Int = try {
        // -1 when the boot count cannot be read.
        Settings.Global.getInt(
            ApplicationLoader.applicationContext.contentResolver,
            Settings.Global.BOOT_COUNT,
        )
    } catch (error: Exception) {
        error.timberErr()
        -1
    }

    private fun getSimCountryIso(): String? {
        // Read once and cached, with errors turning into no country.
        val iso = simCountryIso ?: (
            try {
                normalizeCountryIso(
                    (
                        ApplicationLoader.applicationContext.getSystemService(Context.TELEPHONY_SERVICE)
                            as? TelephonyManager
                        )?.simCountryIso,
                )
            } catch (error: Exception) {
                error.timberErr()
                null
            }
            ).orEmpty().also { simCountryIso = it }
        return iso.takeIf { it.isNotEmpty() }
    }

    internal fun hasImeSession(): Boolean = try {
        // Errors count as no session, which makes node selection use the public pool.
        sessionInteractor.hasActiveUser()
    } catch (error: Exception) {
        error.timberErr()
        false
    }


    /**
     * A call counts only while the call service still exists.
     */
    private fun isCallOnTunnel(): Boolean = isCallInProgress && try {
        VoIPService.getSharedInstance() != null
    } catch (error: Exception) {
        error.timberErr()
        false
    }

    @JvmStatic
    fun privateNodesSummary(): String = try {
        TunnelPrivateNodeStore.describe(tunnelAccountKey(), nowSeconds())
    } catch (error: Exception) {
        error.timberErr()
        "unreadable"
    }

    private fun judgeTunnelHealth(
        verdictPair: Pair<TunnelVerdict, String>,
    ): Pair<Boolean, String> {
        // Called on a worker thread, because isTunnelAnswering may sleep for 2.5 s.
        val (verdict, reason) = verdictPair
        val alive = when (verdict) {
            TunnelVerdict.DEAD -> false
            TunnelVerdict.HEALTHY -> true
            // the tunnel is probed; a failing probe counts as alive
            TunnelVerdict.NO_NETWORK, TunnelVerdict.NEEDS_PROBE -> try {
                isTunnelAnswering()
            } catch (error: Exception) {
                error.timberErr()
                true
            }
        }
        return alive to reason
    }

    // Keyed by both the account slot and the user logged into it.
    private fun tunnelAccountKey(): String {
        val currentAccount = getCurrentAccount()
        val clientUserId = try {
            UserConfig.getInstance(currentAccount).clientUserId
        } catch (e: Exception) {
            e.timberErr()
            0L
        }
        // Account 1 with user 42 gives "1:42"; an unreadable user id gives "1:0".
        return "$currentAccount:$clientUserId"
    }

    private fun readTunnelUsage(): TunnelUsage {
        // No stored value starts an empty ledger; an undecodable one is reported, wiped and
        // replaced by an empty ledger.
        val tunnelUsageJson = preferenceHelper.tunnelUsageJson ?: return TunnelUsage()
        return try {
            json.decodeFromString(TunnelUsage.serializer(), tunnelUsageJson)
        } catch (e: Exception) {
            SentryHelper.captureIssue(
                type = "stable_connection_tunnel_usage_corrupted",
                message = "Stored time through the tunnel can't be decoded, starting over",
                throwable = e,
            )
            preferenceHelper.setTunnelUsageJson(null)
            TunnelUsage()
        }
    }

    private fun readVerdicts(): NetworkVerdicts {
        // Decoded once per process; a corrupt value is reported, wiped and treated as empty.
        verdictsCache?.let { return it }
        val verdicts = preferenceHelper.networkVerdictsJson?.let { stored ->
            try {
                json.decodeFromString(NetworkVerdicts.serializer(), stored)
            } catch (e: Exception) {
                SentryHelper.captureIssue(
                    type = "stable_connection_verdicts_corrupted",
                    message = "Stored network verdicts can't be decoded, starting over",
                    throwable = e,
                )
                preferenceHelper.setNetworkVerdictsJson(null)
                null
            }
        } ?: NetworkVerdicts()
        // The stored book is passed with this boot's count and wall time to
        // NetworkVerdictBook.forBoot before being cached.
        return NetworkVerdictBook.forBoot(verdicts, bootCount(), bootWallTime()).also { verdictsCache = it }
    }

    private fun warmPublicNodes() {
        // Warm-up runs only with the feature available, no session, no warm-up in progress and a
        // likely need for the public pool; the result is only logged.
        if (isFeatureAvailable() && !hasImeSession() && publicNodesWarmUpDisposable.isDisposed && isPublicPoolLikelyNeeded()) {
            publicNodesWarmUpDisposable =
                Observable.fromCallable { PublicNodeSources.refreshIfStale() }
                    .subscribeOn(schedulersProvider.io())
                    .subscribe({ nodes ->
                        if (StorageGateway.isLogsEnabled) {
                            taggedTimber.timber.d("${taggedTimber.tagPrefix} public pool warmed | nodes:${nodes.size}")
                        }
                    }, { e ->
                        if (StorageGateway.isLogsEnabled) {
                            taggedTimber.timber.e(e, "${taggedTimber.tagPrefix} public pool could not be warmed")
                        }
                    })
        }
    }

    private fun isPublicPoolLikelyNeeded(): Boolean {
        val configuredCountries = getConfiguredCountries()
        // True when the SIM country or the login number's country is configured, or the network
        // already starts on our path; a null country is never in the set.
        return getSimCountryIso() in configuredCountries ||
            loginPhoneCountryIso() in configuredCountries ||
            DirectFirstPolicy.startsOnOurPath(freshVerdict(currentNetworkSignature()))
    }

    @JvmStatic
    fun onLoginPhoneViewShown(account: Int, countryIso: String?, phoneNumber: String?) {
        // Marks the login active before the account override, so arming the trial from
        // onAccountChanged uses the cold login timeout.
        isLoginActive = true
        ensureInitialized()
        onLoginAccount(account)
        warmPublicNodes()
        loginEvaluationSubject.onNext(LoginEvaluationRequest(account, countryIso, phoneNumber, "login_phone_input"))
    }

    @JvmStatic
    fun onLoginCountryChanged(account: Int, countryIso: String?, phoneNumber: String?) {
        isLoginActive = true
        ensureInitialized()
        onLoginAccount(account)
        loginEvaluationSubject.onNext(LoginEvaluationRequest(account, countryIso, phoneNumber, "login_country_change"))
    }

    @JvmStatic
    fun onLoginStateShown(account: Int, phoneNumber: String?) {
        isLoginActive = true
        ensureInitialized()
        val accountWasReported = currentAccountOverride == account
        onLoginAccount(account)
        // A new override account always queues an evaluation; the same account does so only when a
        // phone number is known.
        if (phoneNumber != null || !accountWasReported) {
            loginEvaluationSubject.onNext(LoginEvaluationRequest(account, null, phoneNumber, "login_state"))
        }
    }

    @JvmStatic
    fun clearLoginOverride() {
        // The login state is cleared before onAccountChanged, so the trial re-armed there uses the
        // timeout for a logged-in account.
        isLoginActive = false
        val hadOverride = currentAccountOverride != null
        currentAccountOverride = null
        currentLoginCountryIso = null
        currentLoginPhoneNumber = null
        if (hadOverride) onAccountChanged()
        publishUiState()
    }

    private fun onLoginAccount(account: Int) {
        if (currentAccountOverride != account) {
            currentAccountOverride = account
            onAccountChanged()
        }
    }

    private fun onAccountChanged() {
        // A new account gets a fresh trial: the floor moves to now, and directLostAt becomes 0
        // when connected or now otherwise.
        val now = SystemClock.elapsedRealtime()
        trialFloorAt = now
        directLostAt = if (isConnectedState(getCurrentAccount().connectionsManager().connectionState)) 0L else now
        isReconnectSeen = true
        if (route == Route.DIRECT) armDirectTrial()
    }

    @JvmStatic
    fun isLoginInProgress(): Boolean = isLoginActive

    /**
     * Enabled needs the feature available and either the stored flag or the testing override.
     */
    @JvmStatic
    fun isEnabled(): Boolean = isFeatureAvailable() && (preferenceHelper.isEnabled || isForcedForTesting())

    @JvmStatic
    fun isFeatureAvailable(): Boolean = appConfigPreferenceHelper.stableConnectionEnabled || isDebugForced() || isForcedForTesting()


    /**
     * The stored override only counts in debug or external debug builds.
     */
    private fun isDebugForced(): Boolean = (isDebugBuild() || isExternalDebugBuild()) && preferenceHelper.isDebugForced

    @JvmStatic
    fun canOfferAuthBridge(): Boolean = isFeatureAvailable()


    @JvmStatic
    fun callProxyPort(): Int = if (isTunnelActive()) activeTunnelPort else 0

    @JvmStatic
    fun loopbackAddress(): String = TunnelConnectionController.loopbackAddress()

    @JvmStatic
    fun onCallOutsideTunnel(libraryVersion: String, reason: String) {
        SentryHelper.captureIssue(
            type = "tunnel_call_bypassed",
            message = "a call went outside the tunnel",
            tags = mapOf("reason" to reason, "version" to libraryVersion, "transport" to (TunnelConnectionController.activeNode()?.transport ?: "")),
            level = SentryLevel.WARNING,
        )
    }

    @JvmStatic
    fun isAuthBridgeActive(): Boolean = authBridgePort > 0

    @JvmStatic
    fun authBridgePort(): Int = authBridgePort

    @JvmStatic
    fun raiseAuthBridge(callback: AuthBridgeCallback) {
        // A bridge already up is returned at once; otherwise the counter goes up before the
        // background open and comes down in either outcome, keeping the engine from being stopped
        // meanwhile.
        if (isAuthBridgeActive()) { callback.onResult(authBridgePort); return }
        authBridgeRaisesInFlight++
        authBridgeRaiseDisposable =
            Observable.fromCallable { openAuthBridge() }
                .subscribeOn(schedulersProvider.newThread())
                .observeOn(schedulersProvider.ui())
                .subscribe({ port -> onAuthBridgeRaised(callback, port) }, { e ->
                    authBridgeRaisesInFlight--
                    if (StorageGateway.isLogsEnabled) {
                        taggedTimber.timber.e(e, "${taggedTimber.tagPrefix} auth bridge | failed to raise")
                    }
                    stopIdleTunnelEngine()
                    callback.onResult(0)
                })
    }

    @JvmStatic
    fun debugAccountKey(): String = tunnelAccountKey()

    @JvmStatic
    fun isDebugForcedEnabled(): Boolean = preferenceHelper.isDebugForced

    // Accepts either a single vless:// link or a node record.
    private fun parseDebugNodes(text: String): List<TunnelNode> {
        if (text.startsWith("vless://", ignoreCase = true)) {
            // An unparseable or invalid link gives an empty list.
            return listOfNotNull(VlessLinkParser.parse(text)?.let { toTunnelNode(it) })
        }
        return NodeRecordReader.read(listOf(text), "debug", false)
    }

    @JvmStatic
    fun clearPublicNodes() { TunnelPublicNodeStore.clear() }

    private fun hasNodesWorthRacing(): Boolean {
        // With a session, held candidates or a permitted fetch count; without one, stored public
        // nodes or a source that may still answer.
        if (hasImeSession()) {
            return tunnelCandidates.isNotEmpty() || mayFetchPrivateNodes(isPrivateNodesRefreshAsked)
        }
        return TunnelPublicNodeStore.load().isNotEmpty() || PublicNodeSources.mayAnswer()
    }

    // An asked-for refresh may fetch again sooner than the regular interval.
    private fun mayFetchPrivateNodes(isRefreshAsked: Boolean): Boolean {
        val minIntervalMs = if (isRefreshAsked) 10_000L else 60_000L
        // Example: with the last fetch 30 s ago, an asked-for refresh (10 s gap) may fetch while a
        // regular one (60 s gap) may not.
        return lastPrivateNodesFetchAtMs == 0L || System.currentTimeMillis() - lastPrivateNodesFetchAtMs >= minIntervalMs
    }

    private fun heldPrivateNodes(): List<TunnelNode> =
        TunnelPrivateNodeStore.loadUsable(tunnelAccountKey(), nowSeconds()).also { tunnelCandidates = it }

    private fun nowSeconds(): Long = System.currentTimeMillis() / 1000L

    private fun toTunnelNode(link: VlessLinkParser.Link): TunnelNode? {
        val node = TunnelNode(
            host = link.host,
            port = link.port,
            uuid = link.uuid,
            flow = link.flow,
            publicKey = link.publicKey,
            shortId = link.shortId,
            sni = link.sni,
            transport = link.transport,
            path = link.path,
            httpHost = link.httpHost,
            mode = link.mode,
            serviceName = link.serviceName,
            spkiPin = link.spkiPin,
        )
        // Nodes failing isValid are dropped.
        return node.takeIf { it.isValid }
    }

    private fun upgradeToPrivateTunnelIfNeeded() {
        // Only a tunnel that is wanted, not held and on a public node is checked, and only with a
        // session; the check runs on the io scheduler and may fetch.
        if (!isPathWanted() || isTunnelHeld()) return
        val node = TunnelConnectionController.activeNode() ?: return
        if (node.isPrivate || !hasImeSession()) return
        Observable.fromCallable {
            heldPrivateNodes().ifEmpty { fetchPrivateNodes() }.isNotEmpty()
        }
            .subscribeOn(schedulersProvider.io())
            .observeOn(schedulersProvider.ui())
            .subscribe({ onPrivateNodeChecked(node, it) }, { onPrivateNodesCheckFailed(it) })
            .autoDispose(subscriptions)
    }


    private fun isAuthBridgePinned() = now() < authBridgePinnedUntil

    private fun isAuthBridgeOnMainSlot() = isAuthBridgePinned() && !isAuthBridgeOnOwnInstance

    /**
     * Held while the bridge pins the main slot or a call runs over the tunnel; route switches and
     * replacements wait while it is.
     */
    internal fun isTunnelHeld() = isAuthBridgeOnMainSlot() || isCallOnTunnel()

    @JvmStatic
    fun getUiState(): StableConnectionUiState = buildUiState()

    @JvmStatic
    fun observeUiState(): Observable<StableConnectionUiState> =
        uiStateSubject.hide().distinctUntilChanged().observeOn(schedulersProvider.ui())

    @JvmStatic
    fun getTunnelUsage(): TunnelUsage = synchronized(tunnelTimeLock) {
        // Under the lock, the stored ledger plus the foreground stretch still open, counted up to
        // now; nothing is written.
        val usage = readTunnelUsage()
        val since = throughImeSince
        if (since != 0L) {
            // Count the session still running up to now.
            TunnelUsageLedger.add(usage, since, now(), ZoneId.systemDefault())
        } else {
            usage
        }
    }

    @JvmStatic
    fun getTunnelStreakMs(): Long {
        val since = tunnelStreakSince
        // 0 unless a streak is open and our path is carrying Telegram right now.
        if (since != 0L && isCarryingTelegram()) {
            return (now() - since).coerceAtLeast(0L)
        }
        return 0L
    }

    @JvmStatic
    fun isConnectionHintAudience(): Boolean =
        isFeatureAvailable() && !isEnabled() && !isLoginActive &&
            userConfig(currentAccount).isClientActivated

    @JvmStatic
    fun getManualDisableTime(): Long = preferenceHelper.manualDisableTime

    @JvmStatic
    fun onAppSessionStart() {
        isAppInForeground = true
        simCountryIso = null
        // A background stretch from the previous session is counted first, then a new foreground
        // stretch opens if the state is THROUGH_IME.
        settleBackgroundTunnelTime()
        trackTunnelTime(uiStateSubject.value ?: buildUiState())
    }

    @JvmStatic
    fun onAppSessionEnd() {
        isAppInForeground = false
        // An open foreground stretch goes into the ledger and a background stretch starts from
        // now, to be settled next session.
        synchronized(tunnelTimeLock) {
            val since = throughImeSince
            if (since != 0L) {
                addTunnelTime(since, now())
                throughImeSince = 0L
                preferenceHelper.setBackgroundConnectedSince(now())
            }
        }
    }

    @JvmStatic
    fun isCarryingTelegram(): Boolean = uiStateSubject.value?.status == StableConnectionStatus.THROUGH_IME

    @JvmStatic
    fun isOurPathPushed(): Boolean = isEnabled() && isManagedPathPushed()

    @JvmStatic
    fun retryNow() {
        if (!isEnabled()) return
        // The flag makes the next walk refetch private nodes; on DIRECT the tunnel is tried at
        // once without a probe.
        isPrivateNodesRefreshAsked = true
        if (route == Route.DIRECT) {
            enterManagedRoute("user_retry", null)
            return
        }
        retryRestrictedNow("user_retry")
    }

    /**
     * Times reconnects. Example: connection lost at 100 000 ms, back at 112 000 ms gives 12 000
     * ms; in the foreground, with the loss after the trial floor, this slow reconnect (10 000 ms
     * or more) ends the tunnel streak.
     */
    private fun onCurrentConnectionState(state: Int) {
        if (isConnectedState(state)) {
            val lostAt = directLostAt
            if (lostAt != 0L) {
                val timeToConnect = SystemClock.elapsedRealtime() - lostAt
                lastTimeToConnectMs = timeToConnect
                // A slow reconnect in the foreground ends the tunnel streak.
                if (isAppInForeground && lostAt >= trialFloorAt && timeToConnect >= 10_000L) {
                    tunnelStreakSince = 0L
                }
            }
            directLostAt = 0L
            return
        }
        // Only the first non-connected state sets the loss time, so repeated connecting events do
        // not restart the clock.
        if (directLostAt == 0L) {
            directLostAt = SystemClock.elapsedRealtime()
        }
        isReconnectSeen = true
    }

    private fun isManagedFlowBusy(): Boolean =
        isTunnelAttemptInProgress.get() || !internetCheckDisposable.isDisposed

    private fun scheduleSwitchCheck(delayMs: Long = 10_000L) {
        // Switch checks are only scheduled for an activated account, and a new one replaces the
        // pending one.
        if (!userConfig().isClientActivated) return
        AndroidUtilities.cancelRunOnUIThread(switchManagedProxyRunnable)
        isSwitchCheckDeferredByPause = connectionsManager(currentAccount).pauseTime != 0L
        AndroidUtilities.runOnUIThread(switchManagedProxyRunnable, delayMs)
    }


    /**
     * Both the Java-side state and the native layer must report connected.
     */
    private fun isConfirmedConnected(account: Int): Boolean =
        isConnectedState(connectionsManager(account).connectionState) &&
            // 3 is the connected state of the native layer.
            ConnectionsManager.native_getConnectionState(account) == 3

    /** Two requests are the same evaluation when account, country and phone match; the source does not count. */
    private fun isSameLoginEvaluation(a: LoginEvaluationRequest, b: LoginEvaluationRequest): Boolean =
        a.account == b.account && a.countryIso == b.countryIso && a.phoneNumber == b.phoneNumber

    private fun addConnectionObservers() {
        // One connection observer per account slot, plus foreground listeners and the network
        // callback.
        for (account in 0 until UserConfig.MAX_ACCOUNT_COUNT) {
            notificationCenter(account).addObserver(this, NotificationCenter.didUpdateConnectionState)
        }
        ForegroundDetector.getInstance()?.addListener(appForegroundListener)
        ForegroundDetector.getInstance()?.addListener(AppForegroundListener())
        registerNetworkCallback()
    }

    private fun registerNetworkCallback() {
        // Registration failures are logged and left without a callback.
        try {
            val connectivityManager = ApplicationLoader.applicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
        } catch (e: Exception) {
            FileLog.e(e)
        }
    }

    private fun getConfiguredCountries(): Set<String> {
        configuredCountries?.let { return it }
        val stored = appConfigPreferenceHelper.stableConnectionCountries
        // An empty remote list falls back to the built-in list; entries that normalize to null are
        // dropped.
        val source = if (stored.isEmpty()) AppConfiguration.StableConnection.ELIGBLE_COUNTRIES else stored
        val countries = source.mapNotNull { normalizeCountryIso(it) }.toSet()
        configuredCountries = countries
        return countries
    }

    private fun getPhoneCountryIso(phoneNumber: String?): String? {
        // Blank or missing numbers give no country.
        val normalized = normalizePhoneNumber(phoneNumber) ?: return null
        return normalizeCountryIso(CountryHelper.getCountryIsoCode(ApplicationLoader.applicationContext, normalized))
    }


    internal fun isTunnelActive(): Boolean =
        activeTunnelPort > 0 && TunnelConnectionController.runningPort() == activeTunnelPort

    private fun runTunnelAttempt(
        networkSignature: String,
        reason: String,
        token: Long,
        emitter: ObservableEmitter<TunnelAttemptResult>,
    ) {
        // A newer walk or a dropped subscriber cancels this attempt.
        val isCancelled = { walkToken != token || emitter.isDisposed }
        val nodes = nodesToRace()
        if (isCancelled()) {
            emitter.onNext(TunnelAttemptResult(null))
            emitter.onComplete()
            return
        }
        var nothingAnswered: TunnelConnectionController.NothingAnswered? = null
        // The node walk on this thread; it stops when cancelled or when the app leaves the
        // captured network, and reports through the callback when nothing answered.
        val outcome = TunnelConnectionController.selectAndStart(
            nodes,
            networkSignature,
            reason,
            hasImeSession(),
            isCancelled,
            { AppNetwork.isOn(networkSignature) },
            { nothingAnswered = it },
        )
        emitter.onNext(TunnelAttemptResult(outcome, nothingAnswered))
        emitter.onComplete()
    }

    private fun onTunnelAttemptResult(token: Long, networkSignature: String, reason: String, result: TunnelAttemptResult) {
        onWalkResult(token, networkSignature, reason, result)
    }


    /**
     * False for a walk started after a move, so moves during it do not cause endless re-walks.
     */
    private fun shouldWalkAgainAfterMove(reason: String, lastSeenNetwork: String): Boolean =
        reason != "network_changed" && hasNetworkForApp() && currentNetworkSignature() != lastSeenNetwork

    private fun applyTunnelProxy(port: Int) {
        // The port is recorded before the proxy is applied, so isTunnelActive() matches once the
        // controller runs on it.
        activeTunnelPort = port
        forgetCarriedAccounts()
        // Rotation among user proxies is turned off so it cannot replace our proxy.
        disableProxyRotation()
        disableActiveUserProxyIfNeeded()
        cancelManagedProxyRecoveryRetry()
        clearPersistedProxySettings()
        // The last argument false is passed through to ConnectionsManager with the SOCKS5 loopback
        // settings for the new port.
        ConnectionsManager.setProxySettings(
            true,
            ProxySettings.builder()
                .setType(ProxySettings.Type.SOCKS5)
                .setAddress(TunnelConnectionController.loopbackAddress())
                .setPort(port)
                .build(),
            false,
        )
        isLoopbackApplied = true
        onPathChanged()
        postNotificationGloballyOnUi(NotificationCenter.proxySettingsChanged)
        // Each new port restarts the 2-minute watchdog.
        scheduleTunnelHealthCheck()
        publishUiState()
        resumeStoryPreloadingIfHeld()
    }

    private fun forgetCarriedAccounts() {
        accountsCarriedByTunnel.clear()
        // Cleared again on the UI thread, after anything already queued there.
        AndroidUtilities.runOnUIThread { accountsCarriedByTunnel.clear() }
    }

    private fun currentNetworkSignature(): String = AppNetwork.signature()

    internal fun hasNetworkForApp(): Boolean = AppNetwork.isAvailable()

    private fun onNothingGotThrough() {
        // Decides what a failed path means: internet present gives restricted, no usable network
        // waits directly, and otherwise the backend decides.
        val network = currentNetworkSignature()
        if (InternetPresence.isOnline()) {
            markRestricted(network)
            return
        }
        if (!InternetPresence.hasUsableNetwork()) {
            waitDirectlyForInternet(network)
            return
        }
        // Unsure whether the internet is there: ask the backend before deciding.
        internetCheckDisposable.dispose()
        // The check is asked to answer within 8000 ms; its result applies only if our path is
        // still wanted, not pushed, and the network unchanged.
        internetCheckDisposable = Single.fromCallable { InternetPresence.isBackendAnsweringNow(8_000L) }
            .subscribeOn(schedulersProvider.newThread())
            .observeOn(schedulersProvider.ui())
            .subscribe({ isAnswering ->
                if (isPathWanted() && !isManagedPathPushed() && network == currentNetworkSignature()) {
                    if (isAnswering) {
                        markRestricted(network)
                    } else {
                        waitDirectlyForInternet(network)
                    }
                }
            }, { FileLog.e(it) })
    }


    private fun mayRetryPastLimit(): Boolean =
        ForegroundDetector.getInstance()?.isForeground == true && hasImeSession()

    private fun cancelManagedProxyRecoveryRetry() {
        AndroidUtilities.cancelRunOnUIThread(recoverManagedProxyRunnable)
    }

    internal fun resumeAfterNetworkWait() {
        // Resumes only after an actual wait, and only once the network is back.
        if (isWaitingForNetwork && hasNetworkForApp()) {
            resumeRecovery("network_back")
        }
    }

    internal fun scheduleTunnelRestartOnNewNetwork() {
        // A pending restart is always cancelled; a new one is posted only while our path is
        // pushed.
        AndroidUtilities.cancelRunOnUIThread(restartTunnelOnNewNetworkRunnable)
        if (isPathWanted() && isManagedPathPushed()) {
            AndroidUtilities.runOnUIThread(restartTunnelOnNewNetworkRunnable, 3_000L)
        }
    }

    @SuppressLint("CheckResult")
    private fun restartTunnelOnNewNetwork() {
        if (isPathWanted() && isManagedPathPushed()) {
            val network = currentNetworkSignature()
            // A block found on this network itself keeps the tunnel and only restarts it when
            // stalled; a carried-over block or no block asks whether direct works.
            val ourPath = DirectFirstPolicy.startsOnOurPath(freshVerdict(network))
            if (ourPath && !isBlockCarriedOver(network)) {
                restartTunnelIfStalled()
            } else {
                checkReturnToDirect("network_changed", true)
            }
        }
    }

    internal fun isOnTunnelNetwork() = currentNetworkSignature() == lastNetworkSignature

    @SuppressLint("CheckResult")
    private fun scheduleTunnelHealthCheck() {
        cancelTunnelHealthCheck()
        if (!isTunnelActive()) return
        // The first tick is at 2 minutes, then every 2 minutes. Ticks without network are dropped.
        // NEEDS_PROBE is settled by a probe; DEAD counts as unhealthy and replaces the tunnel.
        tunnelHealthCheckDisposable = Observable.interval(120000, 120000, TimeUnit.MILLISECONDS, schedulersProvider.computation())
            .observeOn(schedulersProvider.ui())
            .filter { isPathWanted() && activeTunnelPort > 0 }
            .map { tunnelVerdict() }
            .filter { it != TunnelVerdict.NO_NETWORK }
            .map { it to currentNetworkSignature() }
            .observeOn(schedulersProvider.newThread())
            .map { judgeTunnelHealth(it) }
            .observeOn(schedulersProvider.ui())
            .subscribe(
                {
                    val healthy = it.first
                    val network = it.second
                    // A healthy tunnel is offered the private upgrade; an unhealthy one is
                    // replaced.
                    if (healthy) upgradeToPrivateTunnelIfNeeded() else replaceBrokenTunnel(network)
                },
                {
                    FileLog.e(it)
                }
            )
    }

    private fun cancelTunnelHealthCheck() {
        tunnelHealthCheckDisposable.dispose()
    }

    // Gives the tunnel one more attempt after a short pause before treating it as dead.
    private fun isTunnelAnswering(): Boolean {
        if (TunnelConnectionController.verifyActive()) return true
        SystemClock.sleep(2500)
        // If the 2500 ms sleep is interrupted, SystemClock.sleep restores the interrupt flag and
        // the tunnel counts as alive, so a cancelled check never replaces it.
        return Thread.currentThread().isInterrupted || TunnelConnectionController.verifyActive(1)
    }

    // Checks at most once a minute whether the active tunnel still answers.
    @SuppressLint("CheckResult")
    internal fun checkPathWhilePaused() {
        val now = SystemClock.elapsedRealtime()
        val lastCheck = pausedPathCheckAtMs
        if (!pausedPathCheckDisposable.isDisposed) return
        if (lastCheck != 0L && now - lastCheck < 60000L) return
        if (!hasNetworkForApp()) return
        // Stored before the tunnel test, so the minute also counts when no tunnel is active.
        pausedPathCheckAtMs = now
        if (!isTunnelActive()) return
        val port = activeTunnelPort
        val network = currentNetworkSignature()
        // An exception counts as healthy, so errors in the check never replace the tunnel.
        pausedPathCheckDisposable = Observable.fromCallable { try {
            isTunnelAnswering()
        } catch (e: Exception) {
            timberErr(e)
            true
        } }.subscribeOn(schedulersProvider.newThread())
            .observeOn(schedulersProvider.ui())
            .subscribe(
                { healthy ->
                    when {
                        // The result is dropped if the tunnel port changed during the check or the
                        // connection is back up, since it no longer describes the live tunnel.
                        port != activeTunnelPort || !isPathStillDown() -> Unit
                        healthy -> upgradeToPrivateTunnelIfNeeded()
                        else -> replaceBrokenTunnel(network)
                    }
                },
                { e ->
                    FileLog.e(e)
                }
            )
    }

    private fun isPathStillDown(): Boolean {
        // Reads the account that is in use, including a login override.
        return !isConnectedState(connectionsManager(getCurrentAccount()).getConnectionState())
    }

    private fun dropTunnelPath() {
        // The port is cleared first so stopIdleTunnelEngine sees no active tunnel.
        activeTunnelPort = 0
        cancelTunnelHealthCheck()
        stopIdleTunnelEngine()
    }

    private fun stopIdleTunnelEngine() {
        // Leaves the engine running while anything uses it: an active tunnel, a pinned bridge, a
        // raise in progress or a call.
        if (isTunnelActive() || isAuthBridgeOnMainSlot() || authBridgeRaisesInFlight > 0 ||
            isCallOnTunnel()
        ) return
        TunnelConnectionController.stopUnlessWalking()
    }

    private fun clearPersistedProxySettings() {
        // Stores proxy off, with port 1080 and empty strings.
        persistProxySettings(false, ProxySettings.Type.SOCKS5, "", 1080, "", "", "")
    }

    private fun persistProxySettings(enabled: Boolean, type: ProxySettings.Type, ip: String, port: Int, secret: String?, pass: String?, user: String?) {
        // Written with apply, so the write finishes asynchronously; isOwnProxyEnabledAtStart reads
        // the same keys.
        MessagesController.getGlobalMainSettings().edit()
            .putBoolean("proxy_enabled", enabled)
            .putInt("proxy_type", ProxySettings.typeToInt(type))
            .putString("proxy_ip", ip)
            .putInt("proxy_port", port)
            .putString("proxy_secret", secret)
            .putString("proxy_pass", pass)
            .putString("proxy_user", user)
            .apply()
    }

    private fun toProxySignature(info: SharedConfig.ProxyInfo): String {
        with(info.settings) {
            return toProxySignature(address, port, user, password, secret)
        }
    }

    private fun toProxySignature(address: String, port: Int, user: String?, password: String?, secret: String?): String {
        return "$address|$port|$user|$password|$secret"
    }

    private fun normalizeCountryIso(iso: String?): String? {
        // " ua " becomes "UA"; null or blank gives null.
        return iso?.trim()?.takeIf { it.isNotEmpty() }?.uppercase(Locale.US)
    }

    private fun normalizePhoneNumber(phone: String?): String? {
        // Only trimmed; blank gives null.
        return phone?.trim()?.takeIf { it.isNotEmpty() }
    }

    private fun buildUiState(): StableConnectionUiState {
        // Off gives a fixed OFF state, with availability still reported.
        if (!isEnabled()) {
            return StableConnectionUiState(
                isAvailable = isFeatureAvailable(),
                isEnabled = false,
                status = StableConnectionStatus.OFF
            )
        }
        val account = getCurrentAccount()
        val connected = isConnectedState(connectionsManager(account).getConnectionState()) &&
                isTrustedConnected(account)
        // Trusted connected with our loopback pushed is THROUGH_IME, without it DIRECT; not
        // connected is RESTRICTED or else CONNECTING.
        val status = when {
            connected && isManagedPathPushed() -> StableConnectionStatus.THROUGH_IME
            connected -> StableConnectionStatus.DIRECT
            isRestricted -> StableConnectionStatus.RESTRICTED
            else -> StableConnectionStatus.CONNECTING
        }
        return StableConnectionUiState(isAvailable = true, isEnabled = true, status = status)
    }

    internal fun isPathWanted() = isEnabled() && route == Route.MANAGED

    private fun isManagedPathPushed() = isLoopbackApplied

    private fun isTrustedConnected(account: Int): Boolean {
        // Example: path changed at 0 ms while connected, so isReconnectSeen is false; at 1000 ms
        // it is not trusted, after 3000 ms it is, unless a non-connected state was seen first.
        return (isReconnectSeen || SystemClock.elapsedRealtime() - pathChangedAt > 3000) &&
                isConfirmedConnected(account)
    }

    private fun isTelegramThroughDirectly(): Boolean {
        // Not through directly whenever our loopback is pushed, even if connected.
        return !isManagedPathPushed() && isTrustedConnected(getCurrentAccount())
    }

    private fun onPathChanged() {
        resetTrust()
        trialFloorAt = pathChangedAt
        // A pushed path starts the return ticker; a removed one stops it and closes background
        // tunnel time.
        if (isManagedPathPushed()) scheduleReturnChecks() else {
            cancelReturnChecks()
            closeBackgroundTunnelTime()
        }
        StableConnectionSaveTraffic.refresh()
    }

    private fun resetTrust() {
        val account = getCurrentAccount()
        pathChangedAt = SystemClock.elapsedRealtime()
        // Trust is granted early only if neither layer is connected at the change, since a
        // connection already up may still run on the old path.
        isReconnectSeen = !isConnectedState(connectionsManager(account).getConnectionState()) &&
                ConnectionsManager.native_getConnectionState(account) != ConnectionsManager.ConnectionStateConnected
        tunnelStreakSince = 0
        AndroidUtilities.cancelRunOnUIThread(trustRecheckRunnable)
        if (!isReconnectSeen) AndroidUtilities.runOnUIThread(trustRecheckRunnable, 3100)
    }

    private fun directTimeoutMs(): Long = DirectFirstPolicy.directTimeoutMs(
        warmHandshakeAvailable = !(isLoginActive || !userConfig(getCurrentAccount()).isClientActivated),
        warmMs = appConfigPreferenceHelper.stableConnectionDirectTimeoutMs,
        coldMs = appConfigPreferenceHelper.stableConnectionDirectTimeoutLoginMs
    )

    internal fun armDirectTrial() {
        AndroidUtilities.cancelRunOnUIThread(directTrialRunnable)
        // No trial while disabled, off DIRECT, or already through directly; a deadline already
        // passed fires at once.
        if (!isEnabled() || route != Route.DIRECT || isTelegramThroughDirectly()) return
        val deadline = DirectFirstPolicy.trialDeadline(directLostAt, trialFloorAt, directTimeoutMs())
        AndroidUtilities.runOnUIThread(directTrialRunnable, (deadline - SystemClock.elapsedRealtime()).coerceAtLeast(0))
    }

    private fun onDirectConnected(network: String = currentNetworkSignature()) {
        AndroidUtilities.cancelRunOnUIThread(directTrialRunnable)
        // The policy may write a new verdict for this network after a direct connect; a pending
        // block for it is dropped.
        DirectFirstPolicy.verdictAfterDirectConnect(freshVerdict(network), now(), verdictTtlMs())?.let { writeVerdict(network, it) }
        if (pendingBlockNetwork == network) pendingBlockNetwork = null
        isRestricted = false
        reportDecision("direct", network)
    }

    private fun onOurPathCarried() {
        val network = currentNetworkSignature()
        isRestricted = false
        // The streak starts once and is kept until a reset.
        if (tunnelStreakSince == 0L) {
            tunnelStreakSince = now()
        }
        // A block earned on this network is confirmed now that our path carries Telegram.
        if (pendingBlockNetwork == network) {
            pendingBlockNetwork = null
            writeVerdict(network, NetworkVerdictKind.BLOCK)
        }
        reportDecision("tunnel", network)
        maybeRaiseFirstHelp()
    }

    private fun handleDirectProbeResult(purpose: ProbePurpose, network: String, outcome: DirectProbeOutcome) {
        when (purpose) {
            // A stall probe can earn a block; otherwise the policy's verdict is written unless
            // this network already awaits block confirmation.
            ProbePurpose.STALL -> when {
                DirectFirstPolicy.isBlockEarned(outcome) -> earnBlock(network)
                else -> {
                    val verdict = DirectFirstPolicy.verdictAfterStallProbe(outcome)
                    val single = pendingBlockNetwork != network
                    verdict.takeIf { single }?.let { writeVerdict(network, it) }
                }
            }
            ProbePurpose.FAST_START -> when {
                DirectFirstPolicy.isBlockEarned(outcome) -> earnBlock(network)
                // Fast start is undone only if the tunnel has not been pushed yet.
                outcome == DirectProbeOutcome.PASS && route == Route.MANAGED && !isManagedPathPushed() ->
                    switchToDirect("fast_start_direct_works")
            }
            ProbePurpose.RETURN, ProbePurpose.RETURN_AFTER_MOVE -> when (outcome) {
                // Direct works again: the route goes back to direct.
                DirectProbeOutcome.PASS -> switchToDirect("direct_works_again")
                DirectProbeOutcome.FAIL -> {
                    earnBlock(network)
                    if (purpose == ProbePurpose.RETURN_AFTER_MOVE) restartTunnelIfStalled()
                }
                DirectProbeOutcome.INCONCLUSIVE ->
                    if (purpose == ProbePurpose.RETURN_AFTER_MOVE) restartTunnelIfStalled()
            }
        }
    }

    private fun earnBlock(network: String) {
        // Recorded as confirmed here; the verdict is written at once if our path is carrying
        // Telegram, otherwise when it first does.
        blockConfirmedNetworks += network
        pendingBlockNetwork = network
        if (isCarryingTelegram()) {
            pendingBlockNetwork = null
            writeVerdict(network, NetworkVerdictKind.BLOCK)
            maybeRaiseFirstHelp()
        }
    }

    @SuppressLint("CheckResult")
    private fun scheduleReturnChecks() {
        // Only one ticker runs at a time.
        if (!returnCheckDisposable.isDisposed) {
            return
        }
        returnCheckDisposable = Observable.interval(
            120000,
            120000,
            TimeUnit.MILLISECONDS,
            schedulersProvider.computation()
        ).observeOn(schedulersProvider.ui())
            .subscribe(
                {
                    // Every 2 minutes, asks whether direct works again.
                    checkReturnToDirect("ticker")
                },
                {
                    FileLog.e(it)
                }
            )
    }

    private fun cancelReturnChecks() {
        returnCheckDisposable.dispose()
    }

    internal fun resumeDeferredReturn(reason: String) {
        val deferredSwitch = deferredDirectSwitch
        // A deferred switch wins over a deferred probe, and it only runs if our path is still
        // wanted.
        when {
            deferredSwitch != null -> {
                deferredDirectSwitch = null
                if (isPathWanted()) switchToDirect(deferredSwitch)
            }
            isReturnToDirectDeferred -> checkReturnToDirect(reason)
        }
    }

    private fun loginPhoneCountryIso(): String? =
        getPhoneCountryIso(currentLoginPhoneNumber) ?: normalizeCountryIso(currentLoginCountryIso)

    private fun verdictTtlMs(): Long =
        DirectFirstPolicy.verdictTtlMs(appConfigPreferenceHelper.stableConnectionVerdictTtlHours)

    private fun freshVerdict(signature: String): NetworkVerdict? =
        NetworkVerdictBook.fresh(readVerdicts(), AppNetwork.verdictKey(signature), now(), verdictTtlMs())

    // A fresh block verdict reaches this network only through its shared verdict key
    // and has not been confirmed on this network itself.
    private fun isBlockCarriedOver(signature: String): Boolean {
        // Confirmed here, or keyed by its own signature, means not carried over.
        if (signature in blockConfirmedNetworks) return false
        if (AppNetwork.verdictKey(signature) == signature) return false
        return freshVerdict(signature)?.kind == NetworkVerdictKind.BLOCK
    }

    private fun blockCheckOn(signature: String): ProbePurpose? =
        if (isBlockCarriedOver(signature)) ProbePurpose.RETURN else null

    @JvmStatic
    fun clearVerdicts() {
        // Cleared on the UI thread, with the cache set to an empty book for this boot so no stale
        // verdict is read back.
        AndroidUtilities.runOnUIThread {
            verdictsCache = NetworkVerdicts(bootCount(), bootWallTime())
            preferenceHelper.setNetworkVerdictsJson(null)
            pendingBlockNetwork = null
            blockConfirmedNetworks.clear()
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d(taggedTimber.tagPrefix + " verdict | all cleared")
            }
        }
    }

    @JvmStatic
    fun debugResetFirstHelp() {
        // Makes the notice eligible and pending again, then tries to show it.
        preferenceHelper.setFirstHelpEligible(true)
        preferenceHelper.setFirstHelpShown(false)
        preferenceHelper.setFirstHelpPending(true)
        AndroidUtilities.runOnUIThread { StableConnectionFirstHelpHelper.tryShow("debug") }
    }


    /**
     * Wall time at boot, derived from the current clock and the time since boot.
     */
    private fun bootWallTime(): Long = System.currentTimeMillis() - SystemClock.elapsedRealtime()

    private fun isOwnProxyEnabledAtStart(): Boolean {
        val settings = MessagesController.getGlobalMainSettings()
        val pushedAddress = settings.getString("proxy_ip", null).orEmpty()
        // Off, empty or pointing at our loopback does not count as the user's own proxy.
        if (
            !settings.getBoolean("proxy_enabled", false) ||
            pushedAddress.isEmpty() ||
            pushedAddress == TunnelConnectionController.loopbackAddress()
        ) return false
        val signature = toProxySignature(
            pushedAddress,
            settings.getInt("proxy_port", 1080),
            settings.getString("proxy_user", null).orEmpty(),
            settings.getString("proxy_pass", null).orEmpty(),
            settings.getString("proxy_secret", null).orEmpty(),
        )
        // A legacy managed proxy does not count either.
        return signature !in preferenceHelper.legacyManagedProxySignatures.orEmpty()
    }

    private fun disableProxyRotation() {
        // Saved only when rotation was on.
        if (!SharedConfig.proxyRotationEnabled) return
        SharedConfig.proxyRotationEnabled = false
        SharedConfig.saveConfig()
    }

    @JvmStatic
    fun isFirstHelpDue(): Boolean =
        isEnabled() &&
            preferenceHelper.isFirstHelpPending &&
            !preferenceHelper.isFirstHelpShown &&
            !isLoginActive &&
            isCarryingTelegram()

    @JvmStatic
    fun onFirstHelpClosed() {
        // Marks it shown and no longer pending, so it is not offered again.
        preferenceHelper.setFirstHelpShown(true)
        preferenceHelper.setFirstHelpPending(false)
    }

    // The dialed number decides first; the chosen login country is the fallback.
    private fun publishLoginPhoneCountry() {
        val phoneNumber = currentLoginPhoneNumber
        if (phoneNumber != null) {
            val phoneCountry = CountryHelper.getPhoneCountryForAnalytics(ApplicationLoader.applicationContext, phoneNumber)
            if (phoneCountry != null) {
                AnalyticsManager.setUserProperty("phone_country", phoneCountry)
                return
            }
        }
        // The country is stored lowercase, for example "DE" becomes "de".
        val countryIso = currentLoginCountryIso ?: return
        AnalyticsManager.setUserProperty("phone_country", countryIso.lowercase(Locale.US))
    }

    private fun directProbeName(): String =
        when (lastDirectProbe) {
            null -> "none"
            DirectProbeOutcome.PASS -> "ok"
            DirectProbeOutcome.FAIL -> "fail"
            DirectProbeOutcome.INCONCLUSIVE -> "inconclusive"
        }

    private fun reportNothingAnswered(answered: TunnelConnectionController.NothingAnswered) {
        // Reported once per network, only for the current network, in the foreground, when direct
        // did not just pass and the internet is there.
        val network = answered.networkSignature
        if (network != currentNetworkSignature()) return
        if (!isAppInForeground || lastDirectProbe == DirectProbeOutcome.PASS) return
        if (network in reportedSilentNetworks || !InternetPresence.isOnline()) return
        reportedSilentNetworks.add(network)
        SentryHelper.captureIssue(
            "tunnel_no_node_answered",
            "no node answered",
            mapOf(
                "candidates" to answered.candidates.toString(),
                "nodes" to answered.nodes.toString(),
                "pool" to if (answered.isPrivatePool) "private" else "public",
                "network" to network.substringBefore(':'),
                "budget_spent" to answered.isBudgetSpent.toString(),
                "route_reason" to routeReason,
                "direct_probe" to directProbeName(),
                SentryHelper.foregroundTag(),
            ),
        )
    }

    @JvmStatic
    fun debugAutoSummary(): String =
        buildString {
            // Debug text summing up the route, verdict, timing and last decision for the current
            // network.
            val network = currentNetworkSignature()
            val verdict = freshVerdict(network)
            appendLine("route: $route ($routeReason), restricted: $isRestricted, our path pushed: ${isManagedPathPushed()}")
            appendLine("network: $network, kept as: ${AppNetwork.verdictKey(network)}, verdict: ${verdict?.let { "${it.kind}, ${(now() - it.at) / 60_000} min ago" } ?: "none"}, block pending: ${pendingBlockNetwork == network}, block carried over: ${isBlockCarriedOver(network)}")
            appendLine("telegram: ${if (directLostAt == 0L) "connected" else "not connected for ${(SystemClock.elapsedRealtime() - directLostAt) / 1_000}s"}, direct timeout: ${directTimeoutMs() / 1_000}s, trusted: ${isTrustedConnected(getCurrentAccount())}")
            appendLine("last decision: $lastDecision")
            append("save traffic active: ${StableConnectionSaveTraffic.isActive()}")
        }

    private fun postNotificationGloballyOnUi(id: Int) {
        // Posted to the UI thread even when called there.
        AndroidUtilities.runOnUIThread {
            NotificationCenter.getGlobalInstance().postNotificationName(id)
        }
    }

    private fun trackTunnelTime(state: StableConnectionUiState) {
        // Opens a foreground stretch when THROUGH_IME begins, or a background one when the app is
        // not in front; leaving THROUGH_IME closes the foreground one into the ledger.
        val onManaged = state.status == StableConnectionStatus.THROUGH_IME
        synchronized(tunnelTimeLock) {
            if (onManaged && throughImeSince == 0L) {
                if (isAppInForeground) {
                    throughImeSince = now()
                } else if (preferenceHelper.backgroundConnectedSince == 0L) {
                    preferenceHelper.setBackgroundConnectedSince(now())
                }
            } else if (!onManaged && throughImeSince != 0L) {
                addTunnelTime(throughImeSince, now())
                throughImeSince = 0L
            }
        }
    }

    private fun closeBackgroundTunnelTime() {
        // Closes a background stretch when our path is removed, counting it up to now.
        synchronized(tunnelTimeLock) {
            val began = preferenceHelper.backgroundConnectedSince
            if (began != 0L) {
                preferenceHelper.setBackgroundConnectedSince(0L)
                addTunnelTime(began, now())
            }
        }
    }

    private fun settleBackgroundTunnelTime() {
        // Counts a background stretch from the previous session only while the mode is still on;
        // it is cleared either way.
        synchronized(tunnelTimeLock) {
            val began = preferenceHelper.backgroundConnectedSince
            if (began == 0L) return
            preferenceHelper.setBackgroundConnectedSince(0L)
            if (isEnabled()) addTunnelTime(began, now())
        }
    }

    private fun addTunnelTime(from: Long, to: Long) {
        // TunnelUsageLedger adds the span using the system time zone; the result replaces the
        // stored ledger.
        writeTunnelUsage(
            TunnelUsageLedger.add(
                readTunnelUsage(),
                from,
                to,
                ZoneId.systemDefault(),
            ),
        )
    }

    private fun writeTunnelUsage(usage: TunnelUsage) {
        preferenceHelper.setTunnelUsageJson(json.encodeToString(TunnelUsage.serializer(), usage))
    }

    private fun formatProxy(proxy: SharedConfig.ProxyInfo?): String? =
        proxy?.let { "${it.settings.address}:${it.settings.port}" }

    private fun connectionStateToString(value: Int): String =
        when (value) {
            ConnectionsManager.ConnectionStateConnected -> "CONNECTED"
            ConnectionsManager.ConnectionStateConnecting -> "CONNECTING"
            ConnectionsManager.ConnectionStateWaitingForNetwork -> "WAITING_FOR_NETWORK"
            ConnectionsManager.ConnectionStateConnectingToProxy -> "CONNECTING_TO_PROXY"
            ConnectionsManager.ConnectionStateUpdating -> "UPDATING"
            else -> "UNKNOWN($value)"
        }


    /**
     * The login override, if set, replaces the selected account.
     */
    internal fun getCurrentAccount(): Int = currentAccountOverride ?: UserConfig.selectedAccount

    /**
     * Exposed to Java as currentAccount().
     */
    internal val currentAccount: Int
        @JvmName("currentAccount") get() = getCurrentAccount()

    // Connected or updating.
    internal fun isConnectedState(state: Int): Boolean = state == 3 || state == 5

    private fun isForcedForTesting(): Boolean = false
}
