/*
 * Starts and stops a local Xray tunnel for one node by calling the Tgxray entry points through
 * Method handles that are looked up once. resolve runs lazily from isAvailable or version, records
 * whether the lookup worked, and never retries. start reserves a loopback port, builds a JSON
 * config from the node and invokes the library's start; localPort then reports that port until
 * stop, which clears it before invoking the library's stop. The lookup results and the current
 * port are guarded by one lock, and start and stop run under it.
 */
package com.dalsaLix.manager.connection.tunnel

import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.tunnel.tgxray.Tgxray

import java.lang.reflect.Method
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

import org.json.JSONException
import org.json.JSONObject

/**
 * Runs a node through the Xray core of the optional tgxray library. Its methods are resolved
 * reflectively at runtime, so when the library is missing this core reports that it cannot serve.
 */
object XrayCore : TunnelCore {

    private val taggedTimber = TaggedTimber("Xray Core")
    private val lock = Any()

    override val id: String = "xray"

    private val upstreamFailures: Int = -1

    /**
     * Meaningful only once resolved is true; before that, false means not yet checked rather than
     * missing.
     */
    private var available = false
    private var resolved = false
    private var startMethod: Method? = null
    private var stopMethod: Method? = null
    private var isRunningMethod: Method? = null
    private var versionMethod: Method? = null
    private var currentPort: Int = 0

    /** False when the library is not bundled in this build. */
    val isAvailable: Boolean
        get() {
            resolve()
            return available
        }

    /**
     * Unlike isAvailable, this reads the flags without triggering a lookup, so it stays false
     * until something else has called resolve.
     */
    val isLoaded: Boolean
        get() = synchronized(lock) { resolved && available }

    val isRunning: Boolean
        get() {
            if (!isAvailable) {
                return false
            }
            return try {
                (isRunningMethod?.invoke(null) as? Boolean) ?: false
            } catch (_: Throwable) {
                false
            }
        }

    override fun canServe(node: TunnelNode): Boolean {
        return node.isValid && isAvailable
    }

    override fun start(node: TunnelNode): Boolean {
        if (!canServe(node)) {
            // Only a missing library is logged; an invalid node with the library present returns
            // false silently.
            if (!isAvailable) {
                if (StorageGateway.isLogsEnabled()) {
                    taggedTimber.timber.e("${taggedTimber.tagPrefix} not bundled in this build, cannot serve ${node.publicIdentity()}")
                }
            }
            return false
        }

        synchronized(lock) {
            val port = reservePort()
            if (port <= 0) {
                return false
            }

            try {
                // canServe already required the library, so the method handles are set here;
                // currentPort is updated only once invoke returns without throwing.
                startMethod?.invoke(null, buildConfig(node, port))
                currentPort = port
                if (StorageGateway.isLogsEnabled()) {
                    taggedTimber.timber.d("${taggedTimber.tagPrefix} started on 127.0.0.1:$port -> ${node.publicIdentity()} (${node.normalizedTransport})")
                }
                return true
            } catch (t: Throwable) {
                // Method.invoke wraps exceptions from the library in InvocationTargetException, so
                // the cause carries the real error.
                val error = t.cause ?: t
                // The running tunnel, if any, is left as it is.
                if (StorageGateway.isLogsEnabled()) {
                    taggedTimber.timber.e(error, "${taggedTimber.tagPrefix} start failed, keeping the previous tunnel (port $currentPort)")
                }
                return false
            }
        }
    }

    override fun stop() {
        synchronized(lock) {
            stopLocked()
        }
    }

    override val localPort: Int
        get() = synchronized(lock) { currentPort }

    fun version(): String {
        return try {
            resolve()
            versionMethod?.invoke(null)?.toString().orEmpty()
        } catch (_: Throwable) {
            ""
        }
    }

    private fun resolve() {
        synchronized(lock) {
            if (resolved) {
                return
            }
            // Set before the lookup so a failed lookup is not repeated, and so the nested
            // version() call below, which re-enters this reentrant lock, returns straight away.
            resolved = true

            available = try {
                startMethod = Tgxray::class.java.getMethod("start", String::class.java)
                stopMethod = Tgxray::class.java.getMethod("stop")
                isRunningMethod = Tgxray::class.java.getMethod("isRunning")
                versionMethod = Tgxray::class.java.getMethod("version")
                true
            } catch (t: Throwable) {
                if (StorageGateway.isLogsEnabled()) {
                    taggedTimber.timber.d("${taggedTimber.tagPrefix} not bundled in this build (${t.javaClass.simpleName})")
                }
                false
            }

            if (available) {
                if (StorageGateway.isLogsEnabled()) {
                    taggedTimber.timber.d("${taggedTimber.tagPrefix} available, core ${version()}")
                }
            }
        }
    }

    /**
     * Finds a loopback port that is free for both TCP and UDP, trying up to five times.
     */
    private fun reservePort(): Int {
        val loopback = InetAddress.getByName("127.0.0.1")
        repeat(5) {
            val port = try {
                // Port 0 asks the system for any free TCP port; the socket is closed at once and
                // only its number is kept.
                ServerSocket(0, 1, loopback).use { it.localPort }
            } catch (t: Throwable) {
                if (StorageGateway.isLogsEnabled()) {
                    taggedTimber.timber.e(t, "${taggedTimber.tagPrefix} cannot reserve a local port")
                }
                // A TCP failure ends the search at once, while a UDP clash below moves on to the
                // next of the five tries.
                return 0
            }

            try {
                DatagramSocket(InetSocketAddress(loopback, port)).close()
                return port
            } catch (_: Throwable) {
                // UDP already holds it - probe again.
            }
        }

        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.e("${taggedTimber.tagPrefix} no local port is free for both TCP and UDP")
        }
        return 0
    }

    private fun stopLocked() {
        // Cleared before calling into the library, so localPort reads 0 even when the library's
        // stop throws.
        currentPort = 0
        try {
            stopMethod?.invoke(null)
        } catch (t: Throwable) {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.e(t.cause ?: t, "${taggedTimber.tagPrefix} stop failed")
            }
        }
    }

    @Throws(JSONException::class)
    private fun buildConfig(node: TunnelNode, port: Int): String {
        val config = JSONObject()
        // For example, a tcp node with empty flow, sni, mode, publicKey, httpHost and serviceName
        // yields only localPort, host, port, uuid and transport.
        config.put("localPort", port)
        config.put("host", node.host)
        config.put("port", node.port)
        config.put("uuid", node.uuid)
        if (node.flow.isNotEmpty()) {
            config.put("flow", node.flow)
        }
        config.put("transport", node.normalizedTransport)
        if (node.sni.isNotEmpty()) {
            config.put("sni", node.sni)
        }
        // Plain TCP gets no path; every other transport gets the normalized path.
        if (node.normalizedTransport != "tcp") {
            config.put("path", node.normalizedPath)
        }
        if (node.mode.isNotEmpty()) {
            config.put("mode", node.mode)
        }
        if (node.publicKey.isNotEmpty()) {
            config.put("publicKey", node.publicKey)
            if (node.shortId.isNotEmpty()) {
                config.put("shortId", node.shortId)
            }
        }
        if (node.httpHost.isNotEmpty()) {
            config.put("hostHeader", node.httpHost)
        }
        if (node.serviceName.isNotEmpty()) {
            config.put("serviceName", node.serviceName)
        }
        return config.toString()
    }
}
