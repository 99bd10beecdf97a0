/*
 * Wraps the native VLESS proxy behind the TunnelCore contract, addressing one native proxy slot by
 * an integer instance number; MAIN uses slot 0 and AUTH slot 2, each created lazily once. Every
 * native call is caught, so a thrown error becomes a failed start, a port of 0, a failure count of
 * 0 or a not-running result instead of propagating. start checks canServe first, then passes the
 * node's normalized fields to the native side.
 */
package com.dalsaLix.manager.connection.tunnel

import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import org.telegram.tgnet.ConnectionsManager

/**
 * [TunnelCore] over the native VLESS proxy exposed by [ConnectionsManager], one proxy per
 * [instance].
 */
class NativeVlessCore private constructor(private val instance: Int) : TunnelCore {
    private val taggedTimber = TaggedTimber("Native VLESS Core")

    override val id = "native_cpp"

    /** Serves only valid nodes that do not need the ready-made core. */
    override fun canServe(node: TunnelNode): Boolean =
        node.isValid && !node.needsReadyMadeCore

    override fun start(node: TunnelNode): Boolean {
        // Nodes that fail validation or need the ready-made core are refused here, so no native
        // call is made for them.
        if (!canServe(node)) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.e(
                    "${taggedTimber.tagPrefix} refusing ${node.publicIdentity()}: " +
                        "transport=${node.normalizedTransport} needs the ready-made core"
                )
            }
            return false
        }
        return try {
            val started = ConnectionsManager.native_startVlessProxy(
                instance, node.host, node.port, node.uuid, node.sni,
                node.normalizedTransport, node.normalizedPath, node.hostHeader, node.spkiPin
            )
            if (started) {
                if (StorageGateway.isLogsEnabled) {
                    taggedTimber.timber.d(
                        "${taggedTimber.tagPrefix} started on 127.0.0.1:$localPort -> ${node.publicIdentity()}"
                    )
                }
            } else if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.e("${taggedTimber.tagPrefix} failed to start on ${node.publicIdentity()}")
            }
            // Success needs both the native start result and a positive port read back afterwards;
            // a proxy that started but whose port reads 0, including when the port query throws,
            // still counts as a failed start.
            started && localPort > 0
        } catch (t: Throwable) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.e(t, "${taggedTimber.tagPrefix} start failed")
            }
            false
        }
    }

    override fun stop() {
        try {
            // Stopping is skipped when the instance is not running, so calling stop twice or
            // before start does nothing beyond this check.
            if (ConnectionsManager.native_isVlessProxyRunning(instance)) {
                ConnectionsManager.native_stopVlessProxy(instance)
                if (StorageGateway.isLogsEnabled) {
                    taggedTimber.timber.d("${taggedTimber.tagPrefix} stopped (instance $instance)")
                }
            }
        } catch (t: Throwable) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.e(t, "${taggedTimber.tagPrefix} stop failed")
            }
        }
    }

    override val localPort: Int
        get() = try {
            ConnectionsManager.native_getVlessProxyPort(instance)
        } catch (t: Throwable) {
            0
        }

    /** Upstream failure count reported by the native proxy, or 0 if it cannot be read. */
    fun getUpstreamFailures(): Int =
        try {
            ConnectionsManager.native_getVlessProxyUpstreamFailures(instance)
        } catch (t: Throwable) {
            0
        }

    val isRunning: Boolean
        get() = try {
            ConnectionsManager.native_isVlessProxyRunning(instance)
        } catch (t: Throwable) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.e(t, "${taggedTimber.tagPrefix} isRunning failed")
            }
            false
        }

    companion object {
        /** Main proxy instance (0). */
        val MAIN: NativeVlessCore by lazy { NativeVlessCore(0) }

        /** A separate proxy instance (2), kept apart from [MAIN]. */
        val AUTH: NativeVlessCore by lazy { NativeVlessCore(2) }
    }
}
