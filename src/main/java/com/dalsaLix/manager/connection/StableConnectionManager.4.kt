package com.dalsaLix.manager.connection

import android.os.SystemClock
import com.dalsaLix.fork.extensions.userConfig
import com.dalsaLix.manager.connection.tunnel.TunnelConnectionController
import com.dalsaLix.manager.connection.tunnel.TunnelCores
import com.dalsaLix.manager.connection.tunnel.TunnelHealthProbe
import com.dalsaLix.manager.connection.tunnel.XrayCore
import com.dalsaLix.model.proxy.StableConnectionStatus
import com.dalsaLix.model.proxy.StableConnectionUiState
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.model.connection.DirectFirstPolicy
import com.dalsaLix.storage.domain.model.connection.DirectProbeOutcome
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.debug.SentryHelper
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.subjects.BehaviorSubject
import org.koin.core.component.KoinComponent
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.SharedConfig

object StableConnectionManager : KoinComponent, NotificationCenter.NotificationCenterDelegate {

    internal val taggedTimber = TaggedTimber("StableConnection")

    private val uiStateSubject: BehaviorSubject<StableConnectionUiState> =
        BehaviorSubject.createDefault(StableConnectionUiState.unavailable())

    private var isLoginActive = false
    private var isRestricted = false
    @Volatile
    private var activeTunnelPort: Int = 0

    @Volatile
    private var authBridgePort: Int = 0
    private var isAuthBridgeOnOwnInstance = false
    private var authBridgePinnedUntil: Long = 0L
    private var authBridgeRaisesInFlight = 0

    private var lastTimeToConnectMs = 0L
    private var routeReason: String? = null

    private var lastNetworkSignature: String? = null
    private var directLostAt: Long = 0L
    internal var trialFloorAt: Long = 0L

    private var lastDirectProbe: DirectProbeOutcome? = null
    private var directProbeDisposable: Disposable = Disposables.disposed()

    private val decidedNetworks = HashSet<String>()
    private var decisionAwaitingProbe: String? = null
    private var lastDecision: String? = null

    /**
     * Receives the bridge port, or 0 when nothing could be raised.
     */
    fun interface AuthBridgeCallback {

        fun onResult(port: Int)

    }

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

    private fun openAuthBridge(): Int {
        if (!hasNetworkForApp()) {
            log { "auth bridge | no network for the app" }
            return 0
        }
        if (authBridgeNodes().isEmpty()) {
            PublicNodeSources.refreshNow()
        }
        val nodes = authBridgeNodes()
        // At most 3 native and 3 raw nodes are considered. Native ones get the dedicated instance
        // 2 first.
        val native = nodes.filter(TunnelCores::canServeNatively).take(3)
        val raw = nodes.filterNot(TunnelCores::canServeNatively).take(3)
        val network = currentNetworkSignature()
        val noTcp = HashSet<String>()
        native.forEachIndexed { index, node ->
            val endpoint = TunnelConnectionController.endpointOf(node)
            if (endpoint !in noTcp) {
                // The rivals are the later native nodes plus all raw ones, so the watch covers
                // every other candidate still to be tried.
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
                    // A probe that ran and failed short of "hard_fail" (the node answered
                    // something), together with a dead endpoint watch and an unchanged network,
                    // marks the endpoint as taking no TCP. Later nodes on that endpoint are then
                    // failed without being started.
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
                    // Runs on the early return of a live port as well, so no watch outlives its
                    // attempt.
                    watch?.cancel()
                }
            } else {
                log { "auth bridge | ${node.publicIdentity()} skipped: $endpoint takes no TCP connection" }
                TunnelConnectionController.failNode(node, network, true)
            }
        }
        // The fallback runs on the shared main slot; releaseAuthBridge reads this flag to choose
        // between stopping instance 2 and stopping an idle engine.
        isAuthBridgeOnOwnInstance = false
        // Raw nodes on an endpoint already shown to take no TCP are failed here instead of being
        // handed to the shared slot.
        val (doomed, usable) = raw.partition { TunnelConnectionController.endpointOf(it) in noTcp }
        doomed.forEach { TunnelConnectionController.failNode(it, network, true) }
        // Read again because the native attempts take time; the check given to the shared start is
        // tied to this newer signature.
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

    internal fun parkStalledTunnelNode(flowing: Boolean) {
        val node = TunnelConnectionController.activeNode() ?: return
        val network = syncNetworkSignature()
        log {
            if (flowing) "tunnel flow | ${node.publicIdentity()} stopped carrying Telegram, parking it"
            else "tunnel flow | ${node.publicIdentity()} has carried nothing since it was applied, parking it"
        }
        // The last flag is true only for a node that has carried nothing since it was applied.
        TunnelConnectionController.failNode(node, network, !flowing)
    }

    private fun publishUiState() {
        val state = buildUiState()
        // Equal states are dropped, so the time tracking, the save-traffic refresh and the
        // first-help check run only on a real change.
        if (uiStateSubject.value == state) return
        log { "ui state updated | available:${state.isAvailable} enabled:${state.isEnabled} status:${state.status}" }
        trackTunnelTime(state)
        uiStateSubject.onNext(state)
        StableConnectionSaveTraffic.refresh()
        if (state.status == StableConnectionStatus.THROUGH_IME) {
            maybeRaiseFirstHelp()
        }
    }

    private fun onAuthBridgeRaised(callback: AuthBridgeCallback, port: Int) {
        authBridgeRaisesInFlight--
        authBridgePort = port
        if (port > 0) {
            // The bridge stays pinned for 600000 ms, ten minutes from now.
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
                    "xray" to XrayCore.isAvailable().toString(),
                    SentryHelper.foregroundTag()
                )
            )
        }
        // Reached on every branch, including failure, before the caller hears the port.
        stopIdleTunnelEngine()
        callback.onResult(port)
    }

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
        // The restriction is cleared before the check, so it is re-evaluated from scratch.
        isRestricted = false
        checkAndSwitchManagedProxy("scheduled_recovery")
        publishUiState()
    }

    @JvmStatic
    fun releaseAuthBridge() {
        // Port 0 means no bridge, so repeated releases do nothing.
        if (authBridgePort == 0) return
        log { "auth bridge | released" }
        authBridgePort = 0
        authBridgePinnedUntil = 0L
        AuthBridgeService.stop()
        // A dedicated bridge owns instance 2 outright; a shared one only stops the engine if it is
        // idle.
        if (isAuthBridgeOnOwnInstance) {
            TunnelConnectionController.stopInstance(2)
        } else {
            stopIdleTunnelEngine()
        }
        isAuthBridgeOnOwnInstance = false
        upgradeToPrivateTunnelIfNeeded()
        resumeDeferredReturn("auth_bridge_released")
    }

    private fun removeLegacyManagedProxies() {
        // Null means there is nothing to remove. The list is cleared afterwards, so this cleanup
        // runs once.
        val signatures = preferenceHelper.getLegacyManagedProxySignatures() ?: return
        val removed = SharedConfig.proxyList
            .filter { it.toProxySignature() in signatures }
        removed.forEach(SharedConfig::deleteProxy)
        preferenceHelper.clearLegacyManagedProxies()
        log { "legacy managed proxies removed | count:${removed.size}" }
        // Listeners are notified only when a proxy was actually deleted.
        if (removed.isNotEmpty()) {
            postNotificationGloballyOnUi(NotificationCenter.proxySettingsChanged)
        }
    }

    private fun replaceBrokenTunnel(networkAtCheck: String) {
        if (isTunnelHeld()) {
            log { "tunnel watchdog | leaving the tunnel alone, something is using it" }
            return
        }
        if (!hasNetworkForApp()) {
            log { "tunnel watchdog | no network for the app, keeping the tunnel" }
            return
        }
        // A network change during the probe leaves the failure unattributable, so the tunnel is
        // kept.
        if (currentNetworkSignature() != networkAtCheck) {
            log { "tunnel watchdog | network changed during the probe, keeping the tunnel" }
            return
        }
        val failed = TunnelConnectionController.activeNode()
        // The node is blamed only on the network the tunnel was raised on; elsewhere it is
        // replaced without blame.
        if (isOnTunnelNetwork()) {
            log(isError = true) { "tunnel watchdog | ${failed?.publicIdentity().orEmpty()} stopped answering, replacing it" }
            failed?.let { TunnelConnectionController.failNode(it, syncNetworkSignature(), false) }
        } else {
            log { "tunnel watchdog | raised on $lastNetworkSignature, silent on $networkAtCheck: replacing it, no blame" }
        }
        // If a walk holds the engine, nothing is reset and the next check retries.
        if (!TunnelConnectionController.stopUnlessWalking()) {
            log { "tunnel watchdog | a walk holds the engine, replaced on the next check" }
            return
        }
        cancelTunnelHealthCheck()
        activeTunnelPort = 0
        checkAndSwitchManagedProxy("tunnel_watchdog")
    }

    private fun reportDecision(outcome: String, network: String) {
        if (network == "none") return
        // Each network signature is reported at most once, and "none" never.
        if (network in decidedNetworks) return
        // A tunnel decision is held back while a direct probe runs or is still due on this network.
        val freshStart = routeReason == "network_changed" && lastDirectProbe == null &&
            DirectFirstPolicy.shouldProbeReturn(
                freshVerdict(network),
                isBlockCarriedOver(network)
            )
        // A tunnel verdict is not recorded yet; the network is kept in decisionAwaitingProbe and
        // not added to decidedNetworks.
        if (outcome == "tunnel" && (!directProbeDisposable.isDisposed || freshStart)) {
            decisionAwaitingProbe = network
            return
        }
        decidedNetworks.add(network)
        val appLogin = isLoginActive || !currentAccount.userConfig().isClientActivated()
        val elapsedMs = if (outcome == "restricted") {
            // Falls back to trialFloorAt when directLostAt is 0. Example: directLostAt 0,
            // trialFloorAt 1000, now 4000 gives 3000 ms.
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

}
