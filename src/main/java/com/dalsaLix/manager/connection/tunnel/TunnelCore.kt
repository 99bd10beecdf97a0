package com.dalsaLix.manager.connection.tunnel

/**
 * A pluggable local-tunnel backend: exposes a loopback port that tunnels to a
 * [TunnelNode]. Implemented by [NativeVlessCore].
 */
interface TunnelCore {
    /** Stable identifier, e.g. "native_cpp". */
    val id: String

    /** Starts a tunnel to [node]; returns true once the local port is up. */
    fun start(node: TunnelNode): Boolean

    /**
     * Must be callable when nothing runs. NativeVlessCore makes that a no-op and never throws.
     */
    fun stop()

    /** The loopback port clients connect to. */
    val localPort: Int

    /** Whether this core can serve [node]. */
    fun canServe(node: TunnelNode): Boolean
}
