package com.dalsaLix.manager.connection

import android.os.SystemClock
import com.dalsaLix.fork.extensions.connectionsManager
import com.dalsaLix.manager.connection.tunnel.TunnelConnectionController
import com.dalsaLix.manager.connection.tunnel.TunnelPublicNodeStore
import com.dalsaLix.storage.domain.model.connection.DirectFirstPolicy
import com.dalsaLix.storage.domain.model.connection.DirectProbeOutcome
import com.dalsaLix.storage.domain.model.connection.NetworkVerdictKind
import com.dalsaLix.storage.domain.model.connection.StableConnectionMigration
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.helper.StableConnectionFirstHelpHelper
import io.reactivex.disposables.Disposable
import java.util.concurrent.atomic.AtomicBoolean
import org.koin.core.component.KoinComponent
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.NotificationCenter

/**
 * Direct-first route policy: Telegram starts on the direct route and moves to
 * our tunnel only when the direct one does not get through, and goes back to
 * direct once it does.
 */
object StableConnectionManager : KoinComponent, NotificationCenter.NotificationCenterDelegate {
    private lateinit var switchManagedProxyRunnable: Runnable

    private val isTunnelAttemptInProgress = AtomicBoolean(false)

    private var recoveryRetryCount = 0
    private lateinit var internetCheckDisposable: Disposable

    /**
     * In-flight per-network Telegram probe. Disposed on network change.
     */
    private lateinit var directProbeDisposable: Disposable
    private var routeReason: String? = null

    /** Timer of the direct trial. */
    private lateinit var directTrialRunnable: Runnable
    private var lastSeenNetwork: String? = null

    /**
     * Floor of the direct trial's clock: the wait is measured from the later of
     * this and [directLostAt].
     */
    internal var trialFloorAt: Long = 0L
    private var directLostAt: Long = 0L
    private var pendingBlockNetwork: String? = null
    private var decisionAwaitingProbe: String? = null
    private var isRestricted = false

    /** Outcome of the most recent direct Telegram probe. */
    private var lastDirectProbe: DirectProbeOutcome? = null
    private var isRouteStarted = false
    private var isLoginActive = false

    private var deferredDirectSwitch: String? = null
    @Volatile
    private var isPrivateNodesRefreshAsked = false
    @Volatile
    private var walkToken: Long = 0L

    /** Networks on which the one blind try of our path has been spent. */
    private lateinit var blindTriedNetworks: MutableSet<String>

    /** Networks on which a fast start has already been made. */
    private lateinit var fastStartedNetworks: MutableSet<String>

    private var pathChangedAt = 0L

    @Volatile
    private var configuredCountries: Set<String>? = null

    internal lateinit var taggedTimber: TaggedTimber

    internal var route: Route? = null
        private set

    private enum class ProbePurpose {
        STALL,
        FAST_START,
        RETURN,
        RETURN_AFTER_MOVE
    }

    internal enum class Route {
        DIRECT,
        MANAGED
    }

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
        if (!isEnabled() || route != Route.DIRECT || !isLoginActive) return
        if (!hasNetworkForApp()) return

        val network = currentNetworkSignature()
        if (network in fastStartedNetworks) return

        val isConnected = isConnectedState(connectionsManager(getCurrentAccount()).connectionState)
        val phoneCountry = loginPhoneCountryIso()

        if (!DirectFirstPolicy.shouldFastStart(true, phoneCountry, getConfiguredCountries(), isConnected, freshVerdict(network))) return

        /**
         * The network is marked before entering the route, so a failed attempt is not followed by
         * a second fast start on it.
         */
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

        // Once pending, the block and carrying conditions are not checked again, and the offer
        // repeats until it is shown.
        if (!preferenceHelper.isFirstHelpPending) {
            if (!isCarryingTelegram()) return

            if (freshVerdict(currentNetworkSignature())?.kind != NetworkVerdictKind.BLOCK) return

            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} first help | due: our path carried Telegram where it is blocked")
            }
            preferenceHelper.isFirstHelpPending = true
        }

        StableConnectionFirstHelpHelper.tryShow("through_ime")
    }

    private fun migrateIfNeeded() {
        if (preferenceHelper.isDirectFirstMigrated) return

        val enabled = preferenceHelper.isManuallyEnabled
        preferenceHelper.isFirstHelpEligible = StableConnectionMigration.isFirstHelpEligible(preferenceHelper.lastEnabledTime, preferenceHelper.isEnabled, enabled)

        val manual = StableConnectionMigration.manualChoice(enabled, isOwnProxyEnabledAtStart())

        // The manual choice changes only when the user's own proxy is on at start. Otherwise the
        // stored value is left alone.
        if (manual != enabled) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} migration | a proxy of the user's own is on, the mode starts off")
            }
            preferenceHelper.isManuallyEnabled = manual
        }

        // The flag is set after both writes, so migration runs once and only after its results are
        // stored.
        preferenceHelper.isDirectFirstMigrated = true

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
        // The request is read and cleared together, so one tap drives at most one fresh fetch.
        val refreshAsked = isPrivateNodesRefreshAsked
        isPrivateNodesRefreshAsked = false

        if (!hasImeSession()) {
            val sources = PublicNodeSources
            val got = sources.refreshIfStale()

            if (got.isNotEmpty()) {
                if (StorageGateway.isLogsEnabled) {
                    taggedTimber.timber.d("${taggedTimber.tagPrefix} no session yet, using ${got.size} public candidates (from ${sources.lastSource()}, stored ${TunnelPublicNodeStore.ageSeconds()}s ago)")
                }
            }

            // This may be empty, and the caller must cope with no candidates.
            return got
        }

        if (refreshAsked) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} private nodes | asking anew, the user tapped Try again")
            }
            val fresh = fetchPrivateNodes(true)

            // A fetch that returns nothing falls back to the held nodes.
            return fresh.ifEmpty { heldPrivateNodes() }
        }

        val held = heldPrivateNodes()

        if (held.isNotEmpty()) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} using ${held.size} private candidates")
            }

            return held
        }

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

        upgradeToPrivateTunnelIfNeeded()

        // A fresh session can unlock candidates, so only a restricted path that is still wanted is
        // retried at once.
        if (isPathWanted() && isRestricted) retryRestrictedNow("auth_success")

        AndroidUtilities.runOnUIThread { StableConnectionFirstHelpHelper.tryShow("auth_success") }
    }

    private fun onDirectProbeResult(purpose: ProbePurpose, network: String, outcome: DirectProbeOutcome) {
        // This is recorded even when the result comes from an old network or the mode is off. Only
        // the handling below is gated.
        lastDirectProbe = outcome

        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} direct probe | $purpose on $network: $outcome")
        }

        if (!isEnabled() || network != currentNetworkSignature()) return

        handleDirectProbeResult(purpose, network, outcome)

        // The pending decision is reported only after the probe result has been handled, and only
        // if our path is still carrying Telegram.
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
        if (!isEnabled()) return

        if (route != Route.DIRECT) return

        val currentAccount = getCurrentAccount()
        val isConnected = isConnectedState(connectionsManager(currentAccount).connectionState)

        // A paused connections manager is not counted as a stall, so no move to our path happens
        // during the pause.
        if (isConnected || connectionsManager(currentAccount).pauseTime != 0L) return

        if (!hasNetworkForApp()) {
            waitForNetwork("direct_trial")
            return
        }

        val now = SystemClock.elapsedRealtime()
        // Per trialFloorAt, the wait runs from the later of the two marks. With directLostAt
        // 10000, trialFloorAt 25000 and a 20000 ms timeout, the move comes at 45000.
        val deadline = DirectFirstPolicy.trialDeadline(directLostAt, trialFloorAt, directTimeoutMs())

        if (now < deadline) {
            armDirectTrial()
            return
        }

        val network = currentNetworkSignature()
        val presence = InternetPresence

        if (!presence.isOnline()) {
            // The blind try waits 30 s beyond the trial deadline, so with a deadline of 60000 ms
            // it comes no earlier than 90000 ms of elapsed realtime. It is spent at most once per
            // network, and only while some usable network is present.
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

            // While there is no sign of the internet, the tick re-runs every 5 s instead of
            // re-arming the full trial, so the blind try and the stall check follow soon after the
            // internet returns.
            AndroidUtilities.runOnUIThread(directTrialRunnable, 5000L)
            return
        }

        if (DirectFirstPolicy.isRepeatedStall(freshVerdict(network))) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} direct trial | Telegram stalled again on $network: a block, without a probe")
            }

            // A repeated stall is taken as a block without a probe, so the network is marked here,
            // before entering the managed route with no probe purpose.
            pendingBlockNetwork = network

            enterManagedRoute("repeated_stall", null)
            return
        }

        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} direct trial | Telegram not through on $network after ${(now - maxOf(directLostAt, trialFloorAt)) / 1000}s")
        }

        enterManagedRoute("stall", ProbePurpose.STALL)
    }

    /** Telegram got through directly before our path was up: back to DIRECT. */
    private fun onDirectWon() {
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} route | Telegram got through directly before our path was up")
        }

        // Every pending probe, walk, switch and retry is cancelled first, so that no late callback
        // moves the route back to our path.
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
        stopIdleTunnelEngine()
        publishUiState()
    }

    /**
     * Reacts to a change of the network: drops what was learned on the old one
     * and picks the route for the new one.
     */
    private fun onNetworkMaybeChanged(net: String) {
        // A repeat of the same network keeps everything learned so far.
        if (net == lastSeenNetwork) return

        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} network | $lastSeenNetwork -> $net, route:${route.toString()}")
        }

        lastSeenNetwork = net
        resetTrust()

        // The trial clock on the new network cannot start earlier than the last path change.
        trialFloorAt = pathChangedAt

        // Checks in flight were for the old network. Late probe results are also dropped by the
        // network check in onDirectProbeResult.
        directProbeDisposable.dispose()
        internetCheckDisposable.dispose()
        decisionAwaitingProbe = null
        deferredDirectSwitch = null

        // Learned state is dropped even when the mode is off or the route has not started. Only
        // the route choice is skipped.
        if (!isEnabled() || !isRouteStarted) return

        if (route == Route.MANAGED) {
            routeReason = "network_changed"
            lastDirectProbe = null
        }

        val gatedOnOurPath = DirectFirstPolicy.startsOnOurPath(freshVerdict(net))

        // A restriction and its retry count belong to the old network.
        if (isRestricted) {
            isRestricted = false
            recoveryRetryCount = 0
        }

        when {
            route == Route.DIRECT && gatedOnOurPath -> enterManagedRoute("verdict_block", blockCheckOn(net))

            route == Route.DIRECT -> armDirectTrial()

            // A managed route stays on our path while it is pushed, or while the verdict for the
            // new network gates it there.
            !isManagedPathPushed() && !gatedOnOurPath -> switchToDirect("network_changed")
        }

        publishUiState()
    }

    @JvmStatic
    fun onRemoteConfigUpdated() {
        // The cache is cleared so that the next getConfiguredCountries call reads the new config
        // before evaluateAndApply.
        configuredCountries = null

        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} remote config updated | stableConnectionEnabled:${this.appConfigPreferenceHelper.stableConnectionEnabled}, countries:${this.appConfigPreferenceHelper.stableConnectionCountries}")
        }

        evaluateAndApply("remote_config")
        publishUiState()

        StableConnectionSaveTraffic.refresh()

        StableConnectionFirstHelpHelper.tryShow("remote_config")
    }

    private fun onWalkResult(token: Long, origin: String, network: String, result: TunnelAttemptResult) {
        val outcome = result.outcome
        // A walk called off by a newer one applies nothing.
        if (token != walkToken) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} tunnel flow | origin:$origin called-off walk ended")
            }

            // This does not clear isTunnelAttemptInProgress, because that flag belongs to the
            // newer walk that is still running.
            stopIdleTunnelEngine()
            upgradeToPrivateTunnelIfNeeded()

            return
        }

        // The flag is cleared only by the current walk, before any early return below.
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
            result.nothingAnswered?.let(::reportNothingAnswered)
            // The origin is kept and the second argument is true, unlike the mid-walk retry above.
            checkAndSwitchManagedProxy(origin, true)

            return
        }

        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} tunnel flow | origin:$origin node:${outcome.node.publicIdentity()}, engine:${outcome.engineId}, port:${outcome.localPort}, latency:${outcome.latencyMs}ms")
        }
        // The proxy is applied before the switch check is scheduled, so the check sees the pushed
        // path.
        applyTunnelProxy(outcome.localPort)

        scheduleSwitchCheckAfterPush(origin)
        upgradeToPrivateTunnelIfNeeded()
    }
}
