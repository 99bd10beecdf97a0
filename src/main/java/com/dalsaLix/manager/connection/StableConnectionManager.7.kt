package com.dalsaLix.manager.connection

import android.os.SystemClock
import com.dalsaLix.fork.extensions.connectionsManager
import com.dalsaLix.fork.extensions.isDebugBuild
import com.dalsaLix.fork.extensions.isExternalDebugBuild
import com.dalsaLix.manager.connection.tunnel.NodeRecordReader
import com.dalsaLix.manager.connection.tunnel.TunnelConnectionController
import com.dalsaLix.manager.connection.tunnel.TunnelNode
import com.dalsaLix.manager.connection.tunnel.TunnelPrivateNodeStore
import com.dalsaLix.manager.connection.tunnel.TunnelPublicNodeStore
import com.dalsaLix.storage.data.network.node.VlessLinkParser
import com.dalsaLix.storage.domain.interactor.auth.SessionInteractor
import com.dalsaLix.storage.domain.interactor.proxy.ProxyInteractor
import com.dalsaLix.storage.domain.model.connection.DirectFirstPolicy
import com.dalsaLix.storage.domain.model.connection.NetworkVerdictBook
import com.dalsaLix.storage.domain.model.connection.NetworkVerdicts
import com.dalsaLix.storage.domain.model.connection.TunnelUsage
import com.dalsaLix.storage.domain.storage.AppConfigPreferenceHelper
import com.dalsaLix.storage.domain.storage.StableConnectionPreferenceHelper
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.debug.SentryHelper
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.subjects.PublishSubject
import io.sentry.SentryLevel
import kotlinx.serialization.json.Json
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.UserConfig

/**
 * Decides when connections go through a local tunnel, and keeps the tunnel
 * nodes and the auth bridge used while logging in.
 */
object StableConnectionManager : KoinComponent, NotificationCenter.NotificationCenterDelegate {

    /**
     * nothingAnswered defaults to null, so a result can be built from an outcome alone.
     */
    private class TunnelAttemptResult(
        val outcome: TunnelConnectionController.Outcome?,
        val nothingAnswered: TunnelConnectionController.NothingAnswered? = null
    )

    private class LoginEvaluationRequest(val account: Int, val countryIso: String?, val phoneNumber: String?, val source: String)

    private enum class Route { DIRECT, MANAGED }

    interface AuthBridgeCallback { fun onResult(port: Int) }

    private val appConfigPreferenceHelper: AppConfigPreferenceHelper by inject()

    private val json: Json by inject()

    private val preferenceHelper: StableConnectionPreferenceHelper by inject()

    private val proxyInteractor: ProxyInteractor by inject()

    private val sessionInteractor: SessionInteractor by inject()

    private val schedulersProvider: SchedulersProvider by inject()

    private val taggedTimber = TaggedTimber("StableConnection")

    /**
     * This is volatile because it is read outside the thread that writes it. A value of 0 means no
     * port.
     */
    @Volatile
    private var activeTunnelPort = 0

    /**
     * This is volatile because it is read outside the thread that writes it. A value of 0 means no
     * port.
     */
    @Volatile
    private var authBridgePort = 0

    private var authBridgeRaisesInFlight = 0

    private var currentAccountOverride: Int? = null

    private var currentLoginCountryIso: String? = null

    private var currentLoginPhoneNumber: String? = null

    private var isLoginActive = false

    @Volatile
    private var isPrivateNodesRefreshAsked = false

    @Volatile
    private var lastPrivateNodesFetchAtMs = 0L

    private var verdictsCache: NetworkVerdicts? = null

    private var route = Route.DIRECT

    private var isReconnectSeen = false

    private val loginEvaluationSubject = PublishSubject.create<LoginEvaluationRequest>()

    private var authBridgeRaiseDisposable: Disposable? = null

    /**
     * This starts disposed so the first warm-up check can pass.
     */
    private var publicNodesWarmUpDisposable: Disposable = Disposables.disposed()

    private var tunnelCandidates: List<TunnelNode> = emptyList()

    private var directLostAt = 0L

    private var trialFloorAt = 0L

    // Keyed by both the account slot and the user logged into it.
    private fun tunnelAccountKey(): String {
        val currentAccount = getCurrentAccount()
        // If the user config can't be read, the user id falls back to 0, giving a key such as
        // "1:0" instead of failing.
        val clientUserId = try {
            UserConfig.getInstance(currentAccount).clientUserId
        } catch (e: Exception) {
            e.timberErr()
            0L
        }
        return "$currentAccount:$clientUserId"
    }

    private fun readTunnelUsage(): TunnelUsage {
        val tunnelUsageJson = preferenceHelper.tunnelUsageJson ?: return TunnelUsage()
        return try {
            json.decodeFromString(TunnelUsage.serializer(), tunnelUsageJson)
        } catch (e: Exception) {
            SentryHelper.captureIssue(
                event = "stable_connection_tunnel_usage_corrupted",
                message = "Stored time through the tunnel can't be decoded, starting over",
                throwable = e,
            )
            // Dropping the stored JSON keeps later reads from failing and reporting the same
            // corrupt value again.
            preferenceHelper.tunnelUsageJson = null
            TunnelUsage()
        }
    }

    private fun readVerdicts(): NetworkVerdicts {
        verdictsCache?.let { return it }
        val verdicts = preferenceHelper.networkVerdictsJson?.let { stored ->
            try {
                json.decodeFromString(NetworkVerdicts.serializer(), stored)
            } catch (e: Exception) {
                SentryHelper.captureIssue(
                    event = "stable_connection_verdicts_corrupted",
                    message = "Stored network verdicts can't be decoded, starting over",
                    throwable = e,
                )
                // Dropping the stored JSON keeps later reads from failing and reporting the same
                // corrupt value again.
                preferenceHelper.networkVerdictsJson = null
                null
            }
        } ?: NetworkVerdicts()
        // The decoded verdicts are adjusted for the current boot and then cached, so later calls
        // skip decoding and the boot adjustment.
        return NetworkVerdictBook.forBoot(verdicts, bootCount(), bootWallTime()).also { verdictsCache = it }
    }

    private fun warmPublicNodes() {
        // A warm-up starts only when none is running, no session exists, and the public pool looks
        // needed.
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
        return getSimCountryIso() in configuredCountries ||
            loginPhoneCountryIso() in configuredCountries ||
            DirectFirstPolicy.startsOnOurPath(freshVerdict(currentNetworkSignature()))
    }

    @JvmStatic
    fun onLoginPhoneViewShown(account: Int, countryIso: String?, phoneNumber: String?) {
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
        // This must be read before onLoginAccount, which overwrites the override with this
        // account.
        val accountWasReported = currentAccountOverride == account
        onLoginAccount(account)
        // A new evaluation is sent only when a phone number is known or this account was not
        // already reported, so repeated state screens for the same account without a number send
        // nothing.
        if (phoneNumber != null || !accountWasReported) {
            loginEvaluationSubject.onNext(LoginEvaluationRequest(account, null, phoneNumber, "login_state"))
        }
    }

    @JvmStatic
    fun clearLoginOverride() {
        isLoginActive = false
        val hadOverride = currentAccountOverride != null
        currentAccountOverride = null
        currentLoginCountryIso = null
        currentLoginPhoneNumber = null
        // Account-change handling runs only if an override was actually removed, but UI state is
        // published either way.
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
        val now = SystemClock.elapsedRealtime()
        // Moving the trial floor to now makes timing start over for the new account.
        trialFloorAt = now
        // Direct counts as lost from now unless the account is already connected, in which case 0
        // marks it as not lost.
        directLostAt = if (isConnectedState(getCurrentAccount().connectionsManager().connectionState)) 0L else now
        isReconnectSeen = true
        if (route == Route.DIRECT) armDirectTrial()
    }

    @JvmStatic
    fun isLoginInProgress(): Boolean = isLoginActive

    @JvmStatic
    fun isEnabled(): Boolean = isFeatureAvailable() && (preferenceHelper.isEnabled || isForcedForTesting())

    @JvmStatic
    fun isFeatureAvailable(): Boolean = appConfigPreferenceHelper.stableConnectionEnabled || isDebugForced() || isForcedForTesting()

    /**
     * The debug force flag counts only in debug or external debug builds.
     */
    private fun isDebugForced(): Boolean = (isDebugBuild() || isExternalDebugBuild()) && preferenceHelper.isDebugForced

    @JvmStatic
    fun canOfferAuthBridge(): Boolean = isFeatureAvailable()

    /**
     * This gives 0 while the tunnel is inactive, even if a port value is still stored.
     */
    @JvmStatic
    fun callProxyPort(): Int = if (isTunnelActive()) activeTunnelPort else 0

    @JvmStatic
    fun loopbackAddress(): String = TunnelConnectionController.loopbackAddress()

    @JvmStatic
    fun onCallOutsideTunnel(libraryVersion: String, reason: String) {
        SentryHelper.captureIssue(
            event = "tunnel_call_bypassed",
            message = "a call went outside the tunnel",
            extras = mapOf("reason" to reason, "version" to libraryVersion, "transport" to (TunnelConnectionController.activeNode()?.transport ?: "")),
            level = SentryLevel.WARNING,
        )
    }

    @JvmStatic
    fun isAuthBridgeActive(): Boolean = authBridgePort > 0

    @JvmStatic
    fun authBridgePort(): Int = authBridgePort

    @JvmStatic
    fun raiseAuthBridge(callback: AuthBridgeCallback) {
        // When a bridge is already up, the existing port is returned at once and nothing new is
        // opened.
        if (isAuthBridgeActive()) { callback.onResult(authBridgePort); return }
        // The in-flight count rises before the work starts and falls on both success and failure.
        authBridgeRaisesInFlight++
        authBridgeRaiseDisposable =
            Observable.fromCallable { openAuthBridge() }
                .subscribeOn(schedulersProvider.newThread())
                .observeOn(schedulersProvider.ui())
                .subscribe({ port ->
                    authBridgeRaisesInFlight--
                    authBridgePort = port
                    callback.onResult(port)
                }, { e ->
                    authBridgeRaisesInFlight--
                    if (StorageGateway.isLogsEnabled) {
                        taggedTimber.timber.e(e, "${taggedTimber.tagPrefix} auth bridge | failed to raise")
                    }
                    // A failed raise stops the idle tunnel engine and reports port 0, meaning no
                    // bridge.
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
            return listOfNotNull(VlessLinkParser.parse(text)?.let { toTunnelNode(it) })
        }
        return NodeRecordReader.read(listOf(text), "debug", false)
    }

    @JvmStatic
    fun clearPublicNodes() { TunnelPublicNodeStore.clear() }

    private fun hasNodesWorthRacing(): Boolean {
        if (hasImeSession()) {
            // With a session, only private nodes count, either ones already held or ones a fetch
            // may bring. Without a session, only the public store or its sources count.
            return tunnelCandidates.isNotEmpty() || mayFetchPrivateNodes(isPrivateNodesRefreshAsked)
        }
        return TunnelPublicNodeStore.load().isNotEmpty() || PublicNodeSources.mayAnswer()
    }

    // An asked-for refresh may fetch again sooner than the regular interval.
    private fun mayFetchPrivateNodes(isRefreshAsked: Boolean): Boolean {
        // An asked-for refresh may fetch again after 10 s, otherwise after 60 s. A value of 0
        // means no fetch has happened yet, so the first fetch is always allowed. For example, a
        // fetch 30 s ago allows another only when a refresh was asked.
        val minIntervalMs = if (isRefreshAsked) 10_000L else 60_000L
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
        // Invalid nodes become null, so a bad link yields an empty list.
        return node.takeIf { it.isValid() }
    }

}
