package com.dalsaLix.manager.connection

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.SystemClock
import com.dalsaLix.fork.extensions.connectionsManager
import com.dalsaLix.fork.extensions.notificationCenter
import com.dalsaLix.fork.extensions.userConfig
import com.dalsaLix.manager.connection.tunnel.TunnelConnectionController
import com.dalsaLix.model.proxy.StableConnectionStatus
import com.dalsaLix.model.proxy.StableConnectionUiState
import com.dalsaLix.storage.common.AppConfiguration
import com.dalsaLix.storage.data.utils.extentions.autoDispose
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.model.connection.TunnelUsage
import com.dalsaLix.storage.domain.model.connection.TunnelUsageLedger
import com.dalsaLix.utils.common.CountryHelper
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.subjects.BehaviorSubject
import java.time.ZoneId
import java.util.concurrent.atomic.AtomicBoolean
import org.koin.core.component.KoinComponent
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.ApplicationLoader
import org.telegram.messenger.FileLog
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.UserConfig
import org.telegram.tgnet.ConnectionsManager
import org.telegram.ui.Components.ForegroundDetector
import org.telegram.utils.proxy.ProxySettings

object StableConnectionManager : KoinComponent, NotificationCenter.NotificationCenterDelegate {

    /**
     * Loopback port of the tunnel that is carrying us right now, or `0` when nothing is.
     */
    @Volatile
    private var activeTunnelPort: Int = 0
    private var authBridgePinnedUntil = 0L
    @Volatile
    private var configuredCountries: Set<String>? = null
    @Volatile
    private var isAppInForeground = false
    private var isAuthBridgeOnOwnInstance = false
    private var isLoginActive = false
    private var isLoopbackApplied = false
    @Volatile
    private var isPrivateNodesRefreshAsked = false
    internal var isSwitchCheckDeferredByPause = false
    private var isWaitingForNetwork = false
    private var lastTimeToConnectMs = 0L
    @Volatile
    private var simCountryIso: String? = null
    private var throughImeSince = 0L
    private var tunnelStreakSince = 0L
    @Volatile
    private var walkToken = 0L
    private val subscriptions = CompositeDisposable()
    internal var route = Route.DIRECT
    private var isReconnectSeen = false
    /**
     * Kept as fixed instances so cancelRunOnUIThread can remove pending posts.
     */
    private val switchManagedProxyRunnable = Runnable { checkAndSwitchManagedProxy("switch_check") }
    private val recoverManagedProxyRunnable = Runnable { resumeRecovery("retry") }
    private val restartTunnelOnNewNetworkRunnable = Runnable { resumeRecovery("network_changed") }
    private val appForegroundListener = object : ForegroundDetector.Listener {
        override fun onBecameForeground() {
            scheduleSwitchCheck()
        }

        override fun onBecameBackground() = Unit
    }
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // The callback arrives on a ConnectivityManager thread; handling moves to the UI
            // thread.
            AndroidUtilities.runOnUIThread { onNetworkMaybeChanged() }
        }
    }
    private val tunnelTimeLock = Any()
    private val isTunnelAttemptInProgress = AtomicBoolean()
    internal val accountsCarriedByTunnel: MutableSet<Int> = mutableSetOf()
    private var directLostAt = 0L
    internal var trialFloorAt = 0L

    /** Coalesces one in-flight check so status revalidation cannot spawn duplicate internet probes. */
    private var internetCheckDisposable: Disposable = Disposables.disposed()
    private val uiStateSubject = BehaviorSubject.create<StableConnectionUiState>()

    private class LoginEvaluationRequest(
        val account: Int,
        val countryIso: String?,
        val phoneNumber: String?,
        val source: String,
    )

    internal enum class Route {
        DIRECT,
        MANAGED,
    }

    private class TunnelAttemptResult(
        val outcome: TunnelConnectionController.Outcome?,
        val nothingAnswered: TunnelConnectionController.NothingAnswered? = null,
    )

    private fun upgradeToPrivateTunnelIfNeeded() {
        if (!isPathWanted() || isTunnelHeld()) return
        val node = TunnelConnectionController.activeNode() ?: return
        if (node.isPrivate || !hasImeSession()) return
        Observable.fromCallable {
            // Nodes already held are used first; a fetch happens only when none are held.
            heldPrivateNodes().ifEmpty { fetchPrivateNodes() }.isNotEmpty()
        }
            .subscribeOn(schedulersProvider.io())
            .observeOn(schedulersProvider.ui())
            .subscribe({ onPrivateNodesChecked(node, it) }, { onPrivateNodesCheckFailed(it) })
            .autoDispose(subscriptions)
    }

    /**
     * Pinned strictly before the deadline; a deadline of 0 never pins.
     */
    private fun isAuthBridgePinned() = now() < authBridgePinnedUntil

    private fun isAuthBridgeOnMainSlot() = isAuthBridgePinned() && !isAuthBridgeOnOwnInstance

    internal fun isTunnelHeld() = isAuthBridgeOnMainSlot() || isCallOnTunnel()

    @JvmStatic
    fun getUiState(): StableConnectionUiState = buildUiState()

    @JvmStatic
    fun observeUiState(): Observable<StableConnectionUiState> =
        uiStateSubject.hide().distinctUntilChanged().observeOn(schedulersProvider.ui())

    @JvmStatic
    fun getTunnelUsage(): TunnelUsage = synchronized(tunnelTimeLock) {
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
        // The streak reads 0 unless traffic is currently going through the tunnel; coercion guards
        // against a clock moving backwards.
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
        // Cleared so the SIM country is read afresh each session.
        simCountryIso = null
        // Background time is settled before a new foreground session starts being tracked.
        settleBackgroundTunnelTime()
        trackTunnelTime(uiStateSubject.value ?: buildUiState())
    }

    @JvmStatic
    fun onAppSessionEnd() {
        isAppInForeground = false
        synchronized(tunnelTimeLock) {
            val since = throughImeSince
            // Closes the open session into the ledger and marks when background time started, for
            // settling on the next session start.
            if (since != 0L) {
                addTunnelTime(since, now())
                throughImeSince = 0L
                preferenceHelper.backgroundConnectedSince = now()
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
        isPrivateNodesRefreshAsked = true
        // On the direct route a retry enters the managed route instead of retrying the restricted
        // one.
        if (route == Route.DIRECT) {
            enterManagedRoute("user_retry", null)
            return
        }
        retryRestrictedNow("user_retry")
    }

    private fun onCurrentConnectionState(state: Int) {
        if (isConnectedState(state)) {
            val lostAt = directLostAt
            if (lostAt != 0L) {
                // Both times come from elapsedRealtime: lost at 100_000 and connected at 112_000
                // gives 12_000 ms, which is at least 10_000 and, in the foreground, resets the
                // streak.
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
        // Keeps the earliest loss time across repeated non-connected states, so time-to-connect
        // spans the whole outage.
        if (directLostAt == 0L) {
            directLostAt = SystemClock.elapsedRealtime()
        }
        isReconnectSeen = true
    }

    private fun isManagedFlowBusy(): Boolean =
        isTunnelAttemptInProgress.get() || !internetCheckDisposable.isDisposed

    private fun scheduleSwitchCheck(delayMs: Long = 10_000L) {
        if (!userConfig().isClientActivated) return
        // Cancelling first leaves one pending check and restarts its delay.
        AndroidUtilities.cancelRunOnUIThread(switchManagedProxyRunnable)
        // Records whether the connection was paused when the check was scheduled.
        isSwitchCheckDeferredByPause = connectionsManager(currentAccount).pauseTime != 0L
        AndroidUtilities.runOnUIThread(switchManagedProxyRunnable, delayMs)
    }

    /**
     * Both the Java-side state and the native layer must agree before this counts as connected.
     */
    private fun isConfirmedConnected(account: Int): Boolean =
        isConnectedState(connectionsManager(account).connectionState) &&
            // 3 is the connected state of the native layer.
            ConnectionsManager.native_getConnectionState(account) == 3

    /** Two requests are the same evaluation when account, country and phone match; the source does not count. */
    private fun isSameLoginEvaluation(a: LoginEvaluationRequest, b: LoginEvaluationRequest): Boolean =
        a.account == b.account && a.countryIso == b.countryIso && a.phoneNumber == b.phoneNumber

    private fun addConnectionObservers() {
        // Registers for every account slot, whether or not an account is logged in there.
        for (account in 0 until UserConfig.MAX_ACCOUNT_COUNT) {
            notificationCenter(account).addObserver(this, NotificationCenter.didUpdateConnectionState)
        }
        ForegroundDetector.getInstance()?.addListener(appForegroundListener)
        registerNetworkCallback()
    }

    private fun registerNetworkCallback() {
        try {
            val connectivityManager = ApplicationLoader.applicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
        } catch (e: Exception) {
            FileLog.e(e)
        }
    }

    private fun getConfiguredCountries(): Set<String> {
        // Computed once; a non-empty stored list replaces the defaults, and entries that fail
        // normalization are dropped.
        configuredCountries?.let { return it }
        val stored = appConfigPreferenceHelper.stableConnectionCountries
        val source = if (stored.isEmpty()) AppConfiguration.StableConnection.ELIGBLE_COUNTRIES else stored
        val countries = source.mapNotNull { normalizeCountryIso(it) }.toSet()
        configuredCountries = countries
        return countries
    }

    private fun getPhoneCountryIso(phoneNumber: String?): String? {
        val normalized = normalizePhoneNumber(phoneNumber) ?: return null
        return normalizeCountryIso(CountryHelper.getCountryIsoCode(ApplicationLoader.applicationContext, normalized))
    }

    /**
     * A leftover port counts as inactive once the controller runs on a different one or none.
     */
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
        // The node list may take time to build, so cancellation is checked again before racing.
        if (isCancelled()) {
            // A null outcome is still emitted, so the subscriber always gets exactly one result.
            emitter.onNext(TunnelAttemptResult(null))
            emitter.onComplete()
            return
        }
        var nothingAnswered: TunnelConnectionController.NothingAnswered? = null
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
     * A walk started for a network change never repeats itself; others repeat only when the app
     * has a network and it differs from the one the walk saw.
     */
    private fun shouldWalkAgainAfterMove(reason: String, lastSeenNetwork: String): Boolean =
        reason != "network_changed" && hasNetworkForApp() && currentNetworkSignature() != lastSeenNetwork

    private fun applyTunnelProxy(port: Int) {
        // The port is recorded before the proxy is applied, so isTunnelActive matches once the
        // controller runs on it.
        activeTunnelPort = port
        forgetCarriedAccounts()
        disableProxyRotation()
        disableActiveUserProxyIfNeeded()
        cancelManagedProxyRecoveryRetry()
        clearPersistedProxySettings()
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
        scheduleTunnelHealthCheck()
        publishUiState()
        resumeStoryPreloadingIfHeld()
    }

    private fun forgetCarriedAccounts() {
        // Cleared at once and again after any UI-thread tasks already queued, which could
        // otherwise re-add accounts carried by the old port.
        accountsCarriedByTunnel.clear()
        // Cleared again on the UI thread, after anything already queued there.
        AndroidUtilities.runOnUIThread { accountsCarriedByTunnel.clear() }
    }

    private fun currentNetworkSignature(): String = AppNetwork.signature()

    internal fun hasNetworkForApp(): Boolean = AppNetwork.isAvailable()

    private fun onNothingGotThrough() {
        val network = currentNetworkSignature()
        // Online means the direct route is blocked; no usable network means waiting; anything in
        // between is settled by asking the backend.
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

    /**
     * False when no ForegroundDetector instance exists.
     */
    private fun mayRetryPastLimit(): Boolean =
        ForegroundDetector.getInstance()?.isForeground == true && hasImeSession()

    private fun cancelManagedProxyRecoveryRetry() {
        AndroidUtilities.cancelRunOnUIThread(recoverManagedProxyRunnable)
    }

    internal fun resumeAfterNetworkWait() {
        // Resumes only when recovery was waiting for a network and the app now has one.
        if (isWaitingForNetwork && hasNetworkForApp()) {
            resumeRecovery("network_back")
        }
    }

    internal fun scheduleTunnelRestartOnNewNetwork() {
        // Each call restarts the 3 s delay; when the managed path is not pushed, any pending
        // restart is just cancelled.
        AndroidUtilities.cancelRunOnUIThread(restartTunnelOnNewNetworkRunnable)
        if (isPathWanted() && isManagedPathPushed()) {
            AndroidUtilities.runOnUIThread(restartTunnelOnNewNetworkRunnable, 3_000L)
        }
    }
}
