package com.dalsaLix.manager.connection.tunnel

import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber

/**
 * Dispatches a [TunnelNode] to the core that can drive it.
 *
 * The main tunnel runs on the ready-made XRay core when the build has one, and
 * otherwise on the native core. When no ready-made core is available and a node
 * needs one, the node is refused outright rather than handed to a core that
 * cannot serve it.
 */
object TunnelCores {

    private val taggedTimber = TaggedTimber("Tunnel Cores")

    /** The native core that carries the main tunnel. */
    fun main(): TunnelCore = NativeVlessCore.MAIN

    /** The native core that carries the pre-authentication (login proxy) leg. */
    fun auth(): TunnelCore = NativeVlessCore.AUTH

    /**
     * Whether a node can be served at all: it parses, and — when it needs it — a
     * ready-made core is available in this build.
     */
    fun canServe(node: TunnelNode): Boolean =
        node.isValid && (!node.needsReadyMadeCore || XrayCore.isAvailable)

    /**
     * Whether a node can be driven *without* the ready-made core, i.e. the native
     * main core accepts it.
     */
    fun canServeNatively(node: TunnelNode): Boolean = NativeVlessCore.MAIN.canServe(node)

    /**
     * The core that carries the tunnel for a node, or `null` when the build cannot
     * run that node.
     *
     * For the main tunnel ([purpose] `0`) the ready-made core is preferred when it
     * is available, otherwise the native core unless the node needs the ready-made
     * one. Any other purpose is served only by its own core from [coreFor], and
     * only when that core accepts the node.
     */
    fun forNode(
        node: TunnelNode,
        purpose: Int = 0,
    ): TunnelCore? = forNode(node, purpose) { XrayCore.isAvailable }

    /**
     * Availability is taken as a function so it is read only after the node has parsed, and only
     * for the main tunnel.
     */
    internal fun forNode(
        node: TunnelNode,
        purpose: Int,
        isXrayAvailable: () -> Boolean,
    ): TunnelCore? {
        // A malformed node is refused for every purpose before any core is consulted.
        if (!node.isValid) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.e("${taggedTimber.tagPrefix} node ${node.publicIdentity()} is malformed")
            }
            return null
        }

        if (purpose == 0) {
            // The ready-made core wins for the main tunnel whenever it is present, even for a node
            // the native core could drive.
            if (isXrayAvailable()) return XrayCore
            // Only the ready-made core can drive a node the native core refuses.
            if (!node.needsReadyMadeCore) return main()
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.e(
                    "${taggedTimber.tagPrefix} " +
                        "node ${node.publicIdentity()} needs the ready-made core (transport=" +
                        "${node.normalizedTransport}, reality=${node.publicKey.isNotEmpty()}, " +
                        "flow=${node.flow.isNotEmpty()}) and this build has none",
                )
            }
            return null
        }

        // Every other purpose gets a native core from coreFor, never XrayCore, so the node stands
        // or falls on that core's canServe.
        val core = coreFor(purpose)
        if (core.canServe(node)) return core

        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.e(
                "${taggedTimber.tagPrefix} " +
                    "node ${node.publicIdentity()} needs the ready-made core, which the " +
                    "login tunnel does not use",
            )
        }
        return null
    }

    /**
     * The local port of whichever core is currently carrying the tunnel, or `0`
     * when none is: the native core if it is running, else the ready-made core if
     * it is loaded and running.
     */
    fun runningTunnelPort(): Int {
        val main = NativeVlessCore.MAIN
        // The native core is checked first, so if both are running, its port is the one reported.
        if (main.isRunning) return main.localPort
        val xray = XrayCore
        // An unloaded ready-made core counts as not running, whatever isRunning would say.
        if (!xray.isLoaded || !xray.isRunning) return 0
        return xray.localPort
    }

    /**
     * Stops every core but [keep]: the native core if it is running, the
     * ready-made core if it is loaded.
     */
    fun stopOthers(keep: TunnelCore?) {
        val main = NativeVlessCore.MAIN
        // Cores are compared by identity, and a null keep stops all of them.
        if (keep !== main && main.isRunning) main.stop()
        val xray = XrayCore
        // The ready-made core is stopped whenever it is loaded, running or not.
        if (keep !== xray && xray.isLoaded) xray.stop()
    }

    /** Purpose `2` is the login leg; every other purpose uses the main core. */
    fun coreFor(purpose: Int): TunnelCore =
        when (purpose) {
            // Purpose 0, 1 and any unknown value all map to the native main core.
            2 -> auth()
            else -> main()
        }
}
