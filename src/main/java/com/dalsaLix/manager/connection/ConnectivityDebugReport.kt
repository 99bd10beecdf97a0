/*
 * Builds a plain-text, multi-section snapshot of the connectivity state by querying the connection
 * manager, the tunnel controller, the node stores, the cores and the remote-config preferences.
 * Most risky reads are wrapped in their own try/catch. These log through timberErr and substitute
 * "unreadable" or "unknown", so one failing line does not lose the rest of the report. The
 * unguarded calls in the tunnel, pools and login bridge sections instead let an exception end
 * build and reach its caller. In the command table that caller is the CONN_REPORT runCatching.
 */
package com.dalsaLix.manager.connection

import android.os.Build
import com.dalsaLix.manager.connection.tunnel.NativeVlessCore
import com.dalsaLix.manager.connection.tunnel.TunnelConnectionController
import com.dalsaLix.manager.connection.tunnel.TunnelCores
import com.dalsaLix.manager.connection.tunnel.TunnelLkgStore
import com.dalsaLix.manager.connection.tunnel.TunnelNode
import com.dalsaLix.manager.connection.tunnel.TunnelNodeScores
import com.dalsaLix.manager.connection.tunnel.TunnelPublicNodeStore
import com.dalsaLix.manager.connection.tunnel.XrayCore
import com.dalsaLix.storage.common.AppConfiguration
import com.dalsaLix.storage.domain.storage.AppConfigPreferenceHelper
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.AndroidUtilities

/**
 * Plain-text summary of the connectivity state: auto mode, tunnel, node pools,
 * node records and the login bridge.
 */
object ConnectivityDebugReport : KoinComponent {

    /**
     * This is a lazy Koin injection, resolved on first access. It is only read inside try blocks,
     * so a missing definition shows up as "unreadable" instead of aborting the report.
     */
    private val appConfigPreferenceHelper: AppConfigPreferenceHelper by inject()

    fun build(): String = buildString {
        appendLine("— Auto —")
        appendLine(
            try {
                StableConnectionManager.debugAutoSummary()
            } catch (e: Exception) {
                e.timberErr()
                "unreadable"
            }
        )
        appendLine()

        appendLine("— Tunnel —")
        appendLine(
            "feature available: ${StableConnectionManager.isFeatureAvailable()}, " +
                "enabled: ${StableConnectionManager.isEnabled()}"
        )
        val active = TunnelConnectionController.activeNode()
        // With no active node both parts fall back, giving "active node: none (no pool)".
        appendLine("active node: ${active?.publicIdentity() ?: "none"} (${poolOf(active)})")
        appendLine("local port: ${TunnelConnectionController.runningPort().orNone()}")
        appendLine("engine: ${engineName()}")
        appendLine("ready-made core: ${readyMadeCoreState()}")
        appendLine("upstream failures: ${upstreamFailures()}")
        // The score line appears only when a node is active, so the section's line count varies.
        if (active != null) appendLine("score: ${TunnelNodeScores.scoreOf(active)}")
        appendLine()

        appendLine("— Pools —")
        appendLine("private grants: ${StableConnectionManager.privateNodesSummary()}")
        // An empty last source prints "nothing yet". An age that is negative or Long.MAX_VALUE
        // prints "never".
        appendLine(
            "public nodes: ${TunnelPublicNodeStore.load().size} " +
                "(from ${PublicNodeSources.lastSource().ifEmpty { "nothing yet" }}, " +
                "stored ${TunnelPublicNodeStore.ageSeconds().asAgeSeconds()})"
        )
        appendLine("remembered node: ${rememberedNode()}")
        appendLine()

        appendLine("— Node records —")
        appendLine("signing keys: ${signingKeys()}")
        appendLine("dns name: ${dnsName()}")
        appendLine()

        appendLine("— Login bridge —")
        appendLine("active: ${StableConnectionManager.isAuthBridgeActive()}")
        appendLine("port: ${StableConnectionManager.authBridgePort().orNone()}")
        appendLine("can be offered: ${StableConnectionManager.canOfferAuthBridge()}")
        appendLine("official telegram: ${installedTelegram()}")
        appendLine("bridge nodes on hand: ${StableConnectionManager.authBridgeNodeCount()}")
    }

    private fun poolOf(node: TunnelNode?): String = when {
        node == null -> "no pool"
        node.isPrivate -> "private"
        else -> "public"
    }

    /**
     * Zero and negative ports both mean "none", for example 0 → "none" and 1080 → "1080".
     */
    private fun Int.orNone(): String = if (this <= 0) "none" else toString()

    /**
     * Long.MAX_VALUE is treated as "never stored", for example 42 → "42s ago" and -1 → "never".
     */
    private fun Long.asAgeSeconds(): String = if (this < 0 || this == Long.MAX_VALUE) "never" else "${this}s ago"

    private fun engineName(): String {
        // With no running tunnel port the engine is "none". Otherwise it reads "xray <version>"
        // only when Xray is both loaded and running, and "native" in every other case.
        if (TunnelCores.runningTunnelPort() <= 0) return "none"
        return if (XrayCore.isLoaded && XrayCore.isRunning) "xray ${XrayCore.version()}" else "native"
    }

    private fun readyMadeCoreState(): String =
        if (XrayCore.isAvailable) {
            "available (${XrayCore.version()})"
        } else {
            "not in this build for ${abiName()} — REALITY and XHTTP nodes will be refused"
        }

    private fun abiName(): String = try {
        // The first ABI is the device's preferred one. An empty array yields an empty string, not
        // "unknown".
        Build.SUPPORTED_ABIS.firstOrNull() ?: ""
    } catch (e: Exception) {
        e.timberErr()
        "unknown"
    }

    // A negative count means the running engine does not track upstream failures.
    private fun upstreamFailures(): String = try {
        // Only the MAIN instance is asked. For example, -1 prints "not counted by this engine" and
        // 3 prints "3".
        val failures = NativeVlessCore.MAIN.getUpstreamFailures()
        if (failures < 0) "not counted by this engine" else failures.toString()
    } catch (e: Exception) {
        e.timberErr()
        "unknown"
    }

    /**
     * The last known good node for the current account, with its age and quarantine.
     */
    private fun rememberedNode(): String = try {
        val record = TunnelLkgStore.load(StableConnectionManager.debugAccountKey())
        if (record == null) {
            "none"
        } else {
            // Age is measured against the current wall-clock time in milliseconds, so a changed
            // device clock shifts it.
            val age = record.ageSeconds(System.currentTimeMillis())
            // An empty quarantine signature is shown as "every network", giving for example "(120s
            // ago, quarantined on every network)".
            val quarantine = if (!record.quarantined) ""
            else ", quarantined on ${record.quarantineNetworkSignature.ifEmpty { "every network" }}"
            "${record.node.publicIdentity()} on ${record.networkSignature} (${age}s ago$quarantine)"
        }
    } catch (e: Exception) {
        e.timberErr()
        "unreadable"
    }

    /**
     * The node signing keys, shortened, and whether they are the built-in ones.
     */
    private fun signingKeys(): String = try {
        val keys = appConfigPreferenceHelper.nodeSigningKeys
        // List equality compares element by element in order. The same keys in a different order
        // are therefore labelled as coming from remote config.
        val builtIn = keys == AppConfiguration.NodeRecords.NODE_SIGNING_KEYS
        "${keys.joinToString { it.take(8) }} ${if (builtIn) "(built-in)" else "(from remote config)"}"
    } catch (e: Exception) {
        e.timberErr()
        "unreadable"
    }

    private fun dnsName(): String = try {
        val name = appConfigPreferenceHelper.nodeRecordDnsName
        // Any name that differs from this fixed literal, even by case, is labelled as coming from
        // remote config.
        val builtIn = name == "s1._domainkey.records.example"
        "$name ${if (builtIn) "(built-in)" else "(from remote config)"}"
    } catch (e: Exception) {
        e.timberErr()
        "unreadable"
    }

    /**
     * The installed official Telegram packages, or "none".
     */
    private fun installedTelegram(): String = try {
        // An empty package list is replaced by a single "none" entry before joining, and several
        // packages are joined with ", ".
        AndroidUtilities.installedTelegramPackages().ifEmpty { listOf("none") }.joinToString()
    } catch (e: Exception) {
        e.timberErr()
        "unreadable"
    }
}
