package com.dalsaLix.manager.connection

import android.content.Context
import android.provider.Settings
import android.telephony.TelephonyManager
import com.dalsaLix.fork.extensions.connectionsManager
import com.dalsaLix.fork.extensions.userConfig
import com.dalsaLix.manager.connection.tunnel.TunnelConnectionController
import com.dalsaLix.manager.connection.tunnel.TunnelLkgStore
import com.dalsaLix.manager.connection.tunnel.TunnelNode
import com.dalsaLix.manager.connection.tunnel.TunnelPrivateNodeStore
import com.dalsaLix.manager.connection.tunnel.TunnelPublicNodeStore
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.model.connection.NetworkVerdictBook
import com.dalsaLix.storage.domain.model.connection.NetworkVerdictKind
import com.dalsaLix.storage.domain.model.connection.NetworkVerdicts
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.debug.SentryHelper
import com.dalsaLix.utils.helper.StableConnectionFirstHelpHelper
import org.koin.core.component.KoinComponent
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.ApplicationLoader
import org.telegram.messenger.MessagesController
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.UserConfig
import org.telegram.messenger.voip.VoIPService
import org.telegram.tgnet.ConnectionsManager

object StableConnectionManager : KoinComponent, NotificationCenter.NotificationCenterDelegate {
    private enum class TunnelVerdict { HEALTHY, NEEDS_PROBE, DEAD, NO_NETWORK }

    internal enum class Route {
        DIRECT,
        MANAGED,
    }

    internal lateinit var taggedTimber: TaggedTimber
    private lateinit var switchManagedProxyRunnable: Runnable
    private var tunnelCandidates: List<TunnelNode> = emptyList()
    private var recoveryRetryCount: Int = 0
    private var switchRecheckDelayMs: Long = 0

    @Volatile private var simCountryIso: String? = null
    private var isWaitingForNetwork: Boolean = false
    private var lastSeenNetwork: String = ""
    private var pendingBlockNetwork: String? = null
    private val blockConfirmedNetworks: MutableSet<String> = mutableSetOf()
    private var verdictsCache: NetworkVerdicts? = null
    private var currentAccountOverride: Int? = null

    @Volatile
    private var isCallInProgress: Boolean = false

    @Volatile private var isStoryPreloadingHeld: Boolean = false

    internal var route: Route? = null
    private var routeReason: String? = null
    private var isRestricted: Boolean = false

    @Volatile
    private var activeTunnelPort: Int = 0

    internal val accountsCarriedByTunnel: MutableSet<Int> = mutableSetOf()
    private var lastNetworkSignature: String = ""


    private fun syncNetworkSignature(): String =
        currentNetworkSignature().also { signature ->
            if (signature != lastNetworkSignature) {
                // The first signature seen is only recorded; node bans are cleared only when a
                // known signature changes to a different one.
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
        // This runs after the network check, so being offline never yields DEAD, and before the
        // connection state, so a stopped listener is never reported as healthy.
        TunnelConnectionController.runningPort() != activeTunnelPort -> {
            taggedTimber.e("tunnel watchdog | nothing is listening on $activeTunnelPort any more")
            TunnelVerdict.DEAD
        }
        isConnectedState(connectionsManager(currentAccount).connectionState) -> TunnelVerdict.HEALTHY
        else -> TunnelVerdict.NEEDS_PROBE
    }

    private fun onPrivateNodeChecked(node: TunnelNode, privateReady: Boolean) {
        if (!privateReady) {
            taggedTimber.d("staying on the public node ${node.publicIdentity()}: no private node to move to yet")
            return
        }

        // Once a private node is ready, the public node in use is left.
        if (!isPathWanted() || isTunnelHeld()) return
        // A null active node compares unequal to false, so having no node at all also counts as
        // not on the public node.
        val onPublicNow = TunnelConnectionController.activeNode()?.isPrivate == false
        if (!onPublicNow) return

        // The public node is only stopped when no walk is under way.
        if (!TunnelConnectionController.stopUnlessWalking()) {
            taggedTimber.d("moving off the public node postponed: a walk is under way")
            return
        }
        taggedTimber.d("moving off the public node ${node.publicIdentity()}: a session is in hand")
        // The health check and the port are cleared before the switch so the watchdog does not
        // judge the node that was just stopped.
        cancelTunnelHealthCheck()
        activeTunnelPort = 0
        checkAndSwitchManagedProxy("private_pool_upgrade")
    }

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
        isWaitingForNetwork = true
        cancelManagedProxyRecoveryRetry()
        publishUiState()
    }

    private fun onPublicPoolWarmed(nodes: List<TunnelNode>) {
        taggedTimber.d("public pool warmed | ${nodes.size} candidates")
    }

    private fun writeVerdict(network: String, kind: NetworkVerdictKind) {
        val key = AppNetwork.verdictKey(network)
        val previous = readVerdicts()
        val updated = NetworkVerdictBook.put(
            previous,
            key,
            kind,
            now(),
            verdictTtlMs(),
        )
        // The cache and the stored JSON are set to the same book, so later reads agree with what
        // was persisted.
        verdictsCache = updated
        getPreferenceHelper().networkVerdictsJson = getJson().encodeToString(NetworkVerdicts.serializer(), updated)
        // Only BLOCK adds a network here; other verdicts never remove one from this set.
        if (kind == NetworkVerdictKind.BLOCK) blockConfirmedNetworks.add(network)
        taggedTimber.d("verdict | $network${if (key != network) " as $key" else ""}: $kind")
    }

    override fun didReceivedNotification(id: Int, account: Int, vararg args: Any?) {
        when (id) {
            NotificationCenter.passcodeDismissed -> {
                StableConnectionFirstHelpHelper.tryShow("passcode_dismissed")
            }
            NotificationCenter.activeAccountChanged -> {
                // While an account override is set, account changes do not move the manager, but
                // the UI state is still republished.
                if (currentAccountOverride == null) onAccountChanged()
                publishUiState()
            }
            NotificationCenter.didUpdateConnectionState -> {
                // Events for other accounts reuse the last seen signature instead of reading the
                // current network again.
                val signature = if (account == currentAccount) currentNetworkSignature() else lastSeenNetwork
                onNetworkMaybeChanged(signature)

                // remember the accounts that got connected through the tunnel
                if (isTunnelActive() && isTrustedConnected(account)) {
                    // This runs before the current-account check, so every account connected
                    // through the tunnel is recorded, and nothing here removes one.
                    accountsCarriedByTunnel.add(account)
                }

                if (account != currentAccount) return

                val state = connectionsManager(account).connectionState
                onCurrentConnectionState(state)
                taggedTimber.d(
                    "connection state event | account:$account, state:${connectionStateToString(state)}, enabled:$isEnabled, " +
                        "route:$route, tunnelActive:${isTunnelActive()}",
                )

                // When disabled, every pending switch, retry and health check is dropped, so no
                // managed work outlives the setting.
                if (!isEnabled) {
                    AndroidUtilities.cancelRunOnUIThread(switchManagedProxyRunnable)
                    cancelManagedProxyRecoveryRetry()
                    cancelTunnelHealthCheck()
                    publishUiState()
                    return
                }

                // The DIRECT route returns here and never reaches the tunnel recovery below.
                if (route == Route.DIRECT) {
                    if (isConnectedState(state) && isTrustedConnected(account)) {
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

                if (!isTunnelActive()) {
                    AndroidUtilities.cancelRunOnUIThread(switchManagedProxyRunnable)
                    val hasNetwork = hasNetworkForApp()
                    // Recovery starts only with a network, no restriction and no managed flow
                    // already running; otherwise it waits or just republishes.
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

                if (isConnectedState(state) && isTrustedConnected(account)) {
                    taggedTimber.d("managed proxy connected")
                    recoveryRetryCount = 0
                    // After a trusted connection the retry count starts over and the switch
                    // recheck delay goes back to 30 s.
                    switchRecheckDelayMs = 30_000
                    cancelManagedProxyRecoveryRetry()
                    onOurPathCarried()
                }

                // A switch check is pending only while connecting to the proxy; any other state
                // cancels it.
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
        // The flag is cleared only once nothing holds preloading any more, so a second holder
        // keeps it paused.
        if (!isStoryPreloadingHeld || holdsStoryPreloading()) return
        isStoryPreloadingHeld = false
        taggedTimber.d("story preloading resumed")
        // preload the dialog stories of every activated account again
        for (accountNum in 0 until UserConfig.MAX_ACCOUNT_COUNT) {
            if (!userConfig(accountNum).isClientActivated) continue
            // Accounts without a stories controller are skipped rather than failing the loop.
            val controller = MessagesController.getInstance(accountNum).storiesController ?: continue
            for (entity in controller.dialogListStories) {
                controller.preloadUserStories(entity)
            }
        }
    }

    @JvmStatic
    fun onCallFailed(version: String?, error: String?, established: Boolean) {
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
        // Any failure while gathering nodes reports a count of 0.
        authBridgeNodes().size
    } catch (error: Exception) {
        error.timberErr()
        0
    }

    private fun authBridgeNodes(): List<TunnelNode> {
        // A failed last-known-good load gives null, so the remaining node sources are still used.
        val lkgNode = try {
            TunnelLkgStore.load(tunnelAccountKey())?.node
        } catch (error: Exception) {
            error.timberErr()
            null
        }
        // The last-known-good node goes first, then candidates, then the public store, and
        // distinctBy keeps the first copy of each fingerprint, so a duplicate keeps its
        // last-known-good entry.
        return (listOfNotNull(lkgNode) + tunnelCandidates + TunnelPublicNodeStore.load())
            .distinctBy { it.fingerprint() }
    }

    private fun bootCount(): Int = try {
        Settings.Global.getInt(
            ApplicationLoader.applicationContext.contentResolver,
            Settings.Global.BOOT_COUNT,
        )
    } catch (error: Exception) {
        error.timberErr()
        -1
    }

    private fun getSimCountryIso(): String? {
        // The result is cached even when empty, so a missing SIM or a failed lookup is never
        // queried again, while callers get null instead of an empty string.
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
        getSessionInteractor().hasActiveUser()
    } catch (error: Exception) {
        error.timberErr()
        false
    }

    /**
     * The VoIP service is looked up only when a call is marked in progress; a lookup error counts
     * as no call.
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
        // The reason is passed through unchanged; only the verdict is turned into alive or dead.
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

}
