package com.dalsaLix.manager.connection

import android.os.Handler
import android.os.Looper
import com.dalsaLix.fork.extensions.connectionsManager
import com.dalsaLix.manager.connection.tunnel.NodeRecordReader
import com.dalsaLix.manager.connection.tunnel.TunnelConnectionController
import com.dalsaLix.manager.connection.tunnel.TunnelLkgStore
import com.dalsaLix.manager.connection.tunnel.TunnelNode
import com.dalsaLix.manager.connection.tunnel.TunnelPrivateNodeStore
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.connection.DirectProbeOutcome
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.debug.SentryHelper
import com.dalsaLix.utils.helper.DeviceHelper
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.koin.core.component.KoinComponent
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.SharedConfig
import org.telegram.messenger.UserConfig

object StableConnectionManager : KoinComponent, NotificationCenter.NotificationCenterDelegate {

    internal val taggedTimber = TaggedTimber("StableConnectionManager")

    private val isInitialized = AtomicBoolean(false)

    internal var route: Route? = null

    private var routeReason: String? = null
    private var deferredDirectSwitch: String? = null
    private var isRestricted = false
    private val reportedNoPrivateNodesNetworks = mutableSetOf<String>()

    @Volatile
    private var activeTunnelPort = 0
    private var isLoopbackApplied = false
    private val loginEvaluationSubject = PublishSubject.create<LoginEvaluationRequest>()

    private var isLoginActive = false
    @Volatile
    private var isAppInForeground = false
    private var currentLoginCountryIso: String? = null
    private var lastSeenNetwork: String? = null

    /**
     * Starts disposed so dispose() is harmless before the first check.
     */
    private var internetCheckDisposable: Disposable = Disposables.disposed()

    @JvmStatic
    fun initialize() {
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} initialization")
        }
        migrateIfNeeded()
        ensureInitialized()
        ConnectionStallTracker.initialize()
        StableConnectionSaveTraffic.refresh()
        lastSeenNetwork = currentNetworkSignature()

        // A background-connection start left over from an earlier process is cleared.
        if (preferenceHelper.getBackgroundConnectedSince() != 0L) {
            preferenceHelper.setBackgroundConnectedSince(0L)
        }

        // The == false check leaves a null choice alone; only a manual disable with no recorded
        // time gets one.
        if (preferenceHelper.isManuallyEnabled() == false
            && preferenceHelper.getManualDisableTime() == 0L
        ) {
            preferenceHelper.setManualDisableTime(now())
        }

        Looper.getMainLooper().queue.addIdleHandler {
            SharedConfig.loadProxyList()
            removeLegacyManagedProxies()
            evaluateAndApply("startup")
            warmPublicNodes()
            // Returning false removes the idle handler, so this block runs once, after the main
            // queue first goes idle.
            false
        }
    }

    @JvmStatic
    fun isAuthBridgeNeeded(): Boolean {
        // Any proxy, VPN or failed direct path keeps the bridge raised.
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
        // A null active node counts as not held, since null == false is false.
        val publicNodeHeld = activeTunnelPort > 0 && TunnelConnectionController.activeNode()?.isPrivate == false
        val save = publicNodeHeld || StableConnectionSaveTraffic.isActive()
        // The flag only gates the log line; the return value always follows the current state.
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

    @Volatile
    private var isStoryPreloadingHeld = false

    private fun enableInternal(source: String) {
        val wasEnabled = preferenceHelper.isEnabled()
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} mode enable | source:$source, wasEnabled:$wasEnabled, routeStarted:$isRouteStarted, route:$route"
            )
        }
        preferenceHelper.setEnabled(true)
        // An already started route is not restarted; a direct route only re-arms its trial.
        if (isRouteStarted) {
            if (route == Route.DIRECT) {
                armDirectTrial()
                maybeFastStart()
            }
            publishUiState()
            return
        }
        // The user's own proxy is only turned off on a fresh enable, not on every re-evaluation.
        if (!wasEnabled) {
            disableActiveUserProxyIfNeeded()
        }
        startDirectFirst(source)
    }

    private fun ensureInitialized() {
        // Both initialize and evaluateAndApply call this; the compare-and-set keeps observers from
        // being registered twice.
        if (!isInitialized.compareAndSet(false, true)) {
            return
        }
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} registering connection observers")
        }
        addConnectionObservers()
        NotificationCenter.getGlobalInstance().addObserver(this, NotificationCenter.passcodeDismissed)
        NotificationCenter.getGlobalInstance().addObserver(this, NotificationCenter.activeAccountChanged)
        // Typing collapses into one request per 200 ms pause, and requests that match after
        // normalizing the country and number are dropped.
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
                    // Requests that land after the login screen closes are ignored.
                    return@subscribe
                }
                currentLoginCountryIso = normalizeCountryIso(request.countryIso)
                currentLoginPhoneNumber = normalizePhoneNumber(request.phoneNumber)
                if (StorageGateway.isLogsEnabled()) {
                    taggedTimber.timber.d(
                        "${taggedTimber.tagPrefix} login | source:${request.source}, country:${loginPhoneCountryIso()}"
                    )
                }
                // Only before any account is activated.
                if (UserConfig.getActivatedAccountsCount() == 0) {
                    publishLoginPhoneCountry()
                }
                warmPublicNodes()
                maybeFastStart()
            }
    }

    private fun enterManagedRoute(routeReason: String, probe: ProbePurpose?) {
        // Cancelled first so a pending direct trial cannot re-enter the managed route after this
        // call.
        AndroidUtilities.cancelRunOnUIThread(directTrialRunnable)
        internetCheckDisposable.dispose()
        deferredDirectSwitch = null
        route = Route.MANAGED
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

    private fun evaluateAndApply(source: String) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d(
                    "${taggedTimber.tagPrefix} mode evaluation | source:$source moved to the main thread"
                )
            }
            // Re-posts itself, so all route state below is only touched on the main thread.
            Handler(Looper.getMainLooper()).post { evaluateAndApply(source) }
            return
        }
        ensureInitialized()
        migrateIfNeeded()
        if (!isFeatureAvailable()) {
            // Disabled and unavailable means nothing to undo.
            if (!preferenceHelper.isEnabled()) {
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
            disableInternal(source + "_config_disabled")
            return
        }
        val manuallyEnabled = preferenceHelper.isManuallyEnabled()
        // With no manual choice the mode is turned on automatically
        val shouldEnable = manuallyEnabled ?: true
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} mode evaluation | source:$source, manual:$manuallyEnabled, shouldEnable:$shouldEnable"
            )
        }
        // Auto-applied only when no manual choice exists: null gives enabled and auto-applied,
        // true gives enabled and not auto-applied, false gives disabled.
        preferenceHelper.setAutoApplied(shouldEnable && manuallyEnabled == null)
        if (shouldEnable) {
            enableInternal(source)
            return
        }
        disableInternal(source)
    }

    private fun fallbackToDirect(source: String) {
        // A tunnel that already carries Telegram is kept rather than dropped for direct.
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

        // Only tears down a connection this manager put in place.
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
    private fun fetchPrivateNodes(force: Boolean): List<TunnelNode> {
        if (!mayFetchPrivateNodes(force)) {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d(
                    "${taggedTimber.tagPrefix} private nodes | asked too recently, not asking again"
                )
            }
            return emptyList()
        }
        // The time is stamped before the request, so a slow or failing request still counts as a
        // recent ask.
        lastPrivateNodesFetchAtMs = System.currentTimeMillis()
        val fetched = runCatching {
            proxyInteractor.getPrivateNodes()
                .timeout(60, TimeUnit.SECONDS)
                .blockingFirst()
        }
        // An interrupted wait shows up as the cause of the thrown exception; it returns empty
        // without logging an error or reporting.
        if (fetched.exceptionOrNull()?.cause is InterruptedException) {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.w("${taggedTimber.tagPrefix} private nodes | request called off")
            }
            return emptyList()
        }
        val result = fetched.getOrNull()
        val nodes = (result as? Result.Success)?.data ?: emptyList()
        if (nodes.isEmpty()) {
            val error = (result as? Result.Error)?.error
            // Prefers the backend status, then the exception class (its cause if any), else
            // "empty".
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
        val parsedNodes = NodeRecordReader.readEach(nodes.map { it.record }, "api_private", true)
        // zip pairs each grant with its own parsed list; grants whose record yields no node are
        // dropped.
        val grants = nodes.zip(parsedNodes)
            .filter { (_, parsed) -> parsed.isNotEmpty() }
            .map { (grant, parsed) ->
                TunnelPrivateNodeStore.Grant(grant.grantId, grant.expiresAtSeconds, parsed)
            }
        TunnelPrivateNodeStore.store(tunnelAccountKey(), grants)
        TunnelLkgStore.clearQuarantine(tunnelAccountKey())
        // Returns everything the store now holds for the account, not just this batch.
        return heldPrivateNodes()
    }

    private fun markRestricted(network: String) {
        // Reported once until enterManagedRoute clears the flag; the retry and UI update run on
        // every call.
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
     * Held in a field so the same instance can be cancelled in enterManagedRoute.
     */
    private val directTrialRunnable = Runnable { enterManagedRoute("direct_trial", ProbePurpose.RETURN) }

    @Volatile
    private var lastPrivateNodesFetchAtMs = 0L

    private var lastDirectProbe: DirectProbeOutcome? = null

    private var isRouteStarted = false

    private var currentLoginPhoneNumber: String? = null

    private class LoginEvaluationRequest(
        val account: Int,
        val countryIso: String?,
        val phoneNumber: String?,
        val source: String
    )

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
}
