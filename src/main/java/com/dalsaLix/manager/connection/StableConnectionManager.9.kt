package com.dalsaLix.manager.connection

import android.annotation.SuppressLint
import android.os.SystemClock
import com.dalsaLix.fork.extensions.connectionsManager
import com.dalsaLix.fork.extensions.userConfig
import com.dalsaLix.manager.connection.tunnel.TunnelConnectionController
import com.dalsaLix.model.proxy.StableConnectionStatus
import com.dalsaLix.model.proxy.StableConnectionUiState
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.model.connection.DirectFirstPolicy
import com.dalsaLix.storage.domain.model.connection.DirectProbeOutcome
import com.dalsaLix.storage.domain.model.connection.NetworkVerdictKind
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import io.reactivex.Observable
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.koin.core.component.KoinComponent
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.FileLog
import org.telegram.messenger.MessagesController
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.SharedConfig
import org.telegram.tgnet.ConnectionsManager
import org.telegram.utils.proxy.ProxySettings

object StableConnectionManager : KoinComponent, NotificationCenter.NotificationCenterDelegate {

private enum class TunnelVerdict {
    HEALTHY, NEEDS_PROBE, DEAD, NO_NETWORK
}

private enum class ProbePurpose {
    STALL, FAST_START, RETURN, RETURN_AFTER_MOVE
}

internal enum class Route {
    DIRECT, MANAGED
}

@SuppressLint("CheckResult")
private fun restartTunnelOnNewNetwork() {
    if (isPathWanted() && isManagedPathPushed()) {
        val network = currentNetworkSignature()
        val ourPath = DirectFirstPolicy.startsOnOurPath(freshVerdict(network))
        // If the verdict keeps us on our path and no block carried over to this network, restart a
        // stalled tunnel. Otherwise try returning to direct.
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
    // Cancelling first keeps a single health ticker alive.
    cancelTunnelHealthCheck()
    if (!isTunnelActive()) return
    // The first tick is at 2 minutes, then every 2 minutes. Ticks without network are dropped.
    // NEEDS_PROBE and DEAD both count as unhealthy and replace the tunnel.
    tunnelHealthCheckDisposable = Observable.interval(120000, 120000, TimeUnit.MILLISECONDS, schedulersProvider.computation())
        .observeOn(schedulersProvider.ui())
        .filter { isPathWanted() && activeTunnelPort > 0 }
        .map { tunnelVerdict() }
        .filter { it != TunnelVerdict.NO_NETWORK }
        .map { it to currentNetworkSignature() }
        .observeOn(schedulersProvider.newThread())
        .map { (it.first == TunnelVerdict.HEALTHY) to it.second }
        .observeOn(schedulersProvider.ui())
        .subscribe(
            {
                val healthy = it.first
                val network = it.second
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
    // An interrupted wait counts as answering, so a cancelled check never leads to replacing the
    // tunnel.
    return Thread.currentThread().isInterrupted || TunnelConnectionController.verifyActive(1)
}

// Checks at most once a minute whether the active tunnel still answers.
@SuppressLint("CheckResult")
internal fun checkPathWhilePaused() {
    val now = SystemClock.elapsedRealtime()
    val lastCheck = pausedPathCheckAtMs
    // Only one paused check runs at a time.
    if (!pausedPathCheckDisposable.isDisposed) return
    if (lastCheck != 0L && now - lastCheck < 60000L) return
    if (!hasNetworkForApp()) return
    // The timestamp is stored before the tunnel check, so calls without an active tunnel are also
    // held to once a minute.
    pausedPathCheckAtMs = now
    if (!isTunnelActive()) return
    val port = activeTunnelPort
    val network = currentNetworkSignature()
    pausedPathCheckDisposable = Observable.fromCallable { try {
        isTunnelAnswering()
    } catch (e: Exception) {
        timberErr(e)
        // A failed check is treated as answering; only a clear non-answer replaces the tunnel.
        true
    } }.subscribeOn(schedulersProvider.newThread())
        .observeOn(schedulersProvider.ui())
        .subscribe(
            { healthy ->
                when {
                    // The result is dropped if the tunnel port changed during the check or the
                    // connection is still down, since it no longer describes the live tunnel.
                    port != activeTunnelPort || isPathStillDown() -> Unit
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
    return !isConnectedState(connectionsManager(getCurrentAccount()).getConnectionState())
}

private fun dropTunnelPath() {
    activeTunnelPort = 0
    cancelTunnelHealthCheck()
    stopIdleTunnelEngine()
}

private fun stopIdleTunnelEngine() {
    // The engine stays up while a tunnel, an auth bridge, a pending bridge raise or a call still
    // uses it.
    if (isTunnelActive() || isAuthBridgeOnMainSlot() || authBridgeRaisesInFlight > 0 ||
        isCallOnTunnel()
    ) return
    TunnelConnectionController.stopUnlessWalking()
}

private fun clearPersistedProxySettings() {
    persistProxySettings(false, ProxySettings.Type.SOCKS5, "", 1080, "", "", "")
}

private fun persistProxySettings(enabled: Boolean, type: ProxySettings.Type, ip: String, port: Int, secret: String?, pass: String?, user: String?) {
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
    // Fields are joined with '|', and null fields become the text "null". For example,
    // "host|443|null|null|s" has no user or password.
    return "$address|$port|$user|$password|$secret"
}

private fun normalizeCountryIso(iso: String?): String? {
    // Locale.US keeps upper-casing independent of the device locale. " us " becomes "US", and a
    // blank value becomes null.
    return iso?.trim()?.takeIf { it.isNotEmpty() }?.uppercase(Locale.US)
}

private fun normalizePhoneNumber(phone: String?): String? {
    return phone?.trim()?.takeIf { it.isNotEmpty() }
}

private fun buildUiState(): StableConnectionUiState {
    if (!isEnabled()) {
        return StableConnectionUiState(
            isFeatureAvailable = isFeatureAvailable(),
            isEnabled = false,
            status = StableConnectionStatus.OFF
        )
    }
    val account = getCurrentAccount()
    val connected = isConnectedState(connectionsManager(account).getConnectionState()) &&
            isTrustedConnected(account)
    // A trusted connection wins over restricted. Restricted wins over connecting.
    val status = when {
        connected && isManagedPathPushed() -> StableConnectionStatus.THROUGH_IME
        connected -> StableConnectionStatus.DIRECT
        isRestricted -> StableConnectionStatus.RESTRICTED
        else -> StableConnectionStatus.CONNECTING
    }
    return StableConnectionUiState(isFeatureAvailable = true, isEnabled = true, status = status)
}

internal fun isPathWanted() = isEnabled() && route == Route.MANAGED

private fun isManagedPathPushed() = isLoopbackApplied

private fun isTrustedConnected(account: Int): Boolean {
    // The connection is trusted only after a reconnect has been seen since the path changed, or
    // after 3 s have passed.
    return (isReconnectSeen || SystemClock.elapsedRealtime() - pathChangedAt > 3000) &&
            isConfirmedConnected(account)
}

private fun isTelegramThroughDirectly(): Boolean {
    return !isManagedPathPushed() && isTrustedConnected(getCurrentAccount())
}

private fun onPathChanged() {
    resetTrust()
    trialFloorAt = pathChangedAt
    if (isManagedPathPushed()) scheduleReturnChecks() else {
        cancelReturnChecks()
        closeBackgroundTunnelTime()
    }
    StableConnectionSaveTraffic.refresh()
}

private fun resetTrust() {
    val account = getCurrentAccount()
    pathChangedAt = SystemClock.elapsedRealtime()
    // A reconnect counts as seen only if both the app-side and native states were already
    // disconnected when the path changed.
    isReconnectSeen = !isConnectedState(connectionsManager(account).getConnectionState()) &&
            ConnectionsManager.native_getConnectionState(account) != ConnectionsManager.ConnectionStateConnected
    tunnelStreakSince = 0
    AndroidUtilities.cancelRunOnUIThread(trustRecheckRunnable)
    // The recheck runs at 3100 ms, just past the 3000 ms trust window.
    if (!isReconnectSeen) AndroidUtilities.runOnUIThread(trustRecheckRunnable, 3100)
}

private fun directTimeoutMs(): Long = DirectFirstPolicy.directTimeoutMs(
    isLogin = isLoginActive || !userConfig(getCurrentAccount()).isClientActivated,
    loginMs = appConfigPreferenceHelper.stableConnectionDirectTimeoutLoginMs,
    chatMs = appConfigPreferenceHelper.stableConnectionDirectTimeoutMs
)

internal fun armDirectTrial() {
    AndroidUtilities.cancelRunOnUIThread(directTrialRunnable)
    if (!isEnabled() || route != Route.DIRECT || isTelegramThroughDirectly()) return
    val deadline = DirectFirstPolicy.trialDeadline(directLostAt, trialFloorAt, directTimeoutMs())
    // A deadline that has already passed runs the trial at once.
    AndroidUtilities.runOnUIThread(directTrialRunnable, (deadline - SystemClock.elapsedRealtime()).coerceAtLeast(0))
}

private fun onDirectConnected(network: String = currentNetworkSignature()) {
    AndroidUtilities.cancelRunOnUIThread(directTrialRunnable)
    DirectFirstPolicy.verdictAfterDirectConnect(freshVerdict(network), now(), verdictTtlMs())?.let { writeVerdict(network, it) }
    // A direct connect on this network means the pending block was not borne out.
    if (pendingBlockNetwork == network) pendingBlockNetwork = null
    isRestricted = false
    reportDecision("direct", network)
}

private fun onOurPathCarried() {
    val network = currentNetworkSignature()
    isRestricted = false
    // The streak start is kept from the first carried connection until resetTrust clears it.
    if (tunnelStreakSince == 0L) {
        tunnelStreakSince = now()
    }
    // A pending block becomes a stored verdict only once our path actually carries traffic.
    if (pendingBlockNetwork == network) {
        pendingBlockNetwork = null
        writeVerdict(network, NetworkVerdictKind.BLOCK)
    }
    reportDecision("tunnel", network)
    maybeRaiseFirstHelp()
}

private fun handleDirectProbeResult(purpose: ProbePurpose, network: String, outcome: DirectProbeOutcome) {
    when (purpose) {
        ProbePurpose.STALL -> when {
            DirectFirstPolicy.isBlockEarned(outcome) -> earnBlock(network)
            else -> {
                val verdict = DirectFirstPolicy.verdictAfterStallProbe(outcome)
                // A stall verdict is not written while a block is pending for this network, so it
                // cannot overwrite that block.
                val single = pendingBlockNetwork != network
                verdict.takeIf { single }?.let { writeVerdict(network, it) }
            }
        }
        ProbePurpose.FAST_START -> when {
            DirectFirstPolicy.isBlockEarned(outcome) -> earnBlock(network)
            // Direct is taken only while the managed route is chosen but not yet applied.
            outcome == DirectProbeOutcome.PASS && route == Route.MANAGED && !isManagedPathPushed() ->
                switchToDirect("fast_start_direct_works")
        }
        ProbePurpose.RETURN, ProbePurpose.RETURN_AFTER_MOVE -> when (outcome) {
            DirectProbeOutcome.PASS -> switchToDirect("direct_works_again")
            DirectProbeOutcome.FAIL -> {
                earnBlock(network)
                // After a move, a failed or inconclusive return probe still restarts a stalled
                // tunnel.
                if (purpose == ProbePurpose.RETURN_AFTER_MOVE) restartTunnelIfStalled()
            }
            DirectProbeOutcome.INCONCLUSIVE ->
                if (purpose == ProbePurpose.RETURN_AFTER_MOVE) restartTunnelIfStalled()
        }
    }
}

private fun earnBlock(network: String) {
    // The network is marked as confirmed at once, but the verdict is written only while Telegram
    // is being carried.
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
    // Only one return ticker runs at a time.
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
    when {
        deferredSwitch != null -> {
            // The deferred reason is cleared even when the path is no longer wanted, so it never
            // fires later. A deferred switch takes priority over a deferred check.
            deferredDirectSwitch = null
            if (isPathWanted()) switchToDirect(deferredSwitch)
        }
        isReturnToDirectDeferred -> checkReturnToDirect(reason)
    }
}

}
