package com.dalsaLix.manager.connection.tunnel

import java.security.MessageDigest
import java.util.Locale

/**
 * One tunnel exit point.
 */
data class TunnelNode(
    val id: String = "",
    val host: String,
    val port: Int,
    val uuid: String,
    val flow: String = "",
    val publicKey: String = "",
    val shortId: String = "",
    val sni: String = "",
    /** Underlying transport: "tcp", "ws", "xhttp" or "grpc". */
    val transport: String = "tcp",
    val path: String = "/",
    val httpHost: String = "",
    val mode: String = "",
    /** gRPC service name; required when the transport is grpc. */
    val serviceName: String = "",
    val spkiPin: String = "",
    val isPrivate: Boolean = false
) {
    /**
     * Blank or whitespace-only values count as tcp, and " WS " becomes "ws".
     */
    val normalizedTransport: String
        get() = transport.trim().lowercase(Locale.ROOT).ifEmpty { "tcp" }

    /**
     * An empty path is treated as "/".
     */
    val normalizedPath: String
        get() = path.ifEmpty { "/" }

    /** Host header value: httpHost, else SNI, else host. */
    val hostHeader: String
        get() = httpHost.ifEmpty { sni.ifEmpty { host } }

    /**
     * Whether this exit needs the ready-made core: a public key, a flow, or
     * the xhttp or grpc transport.
     */
    val needsReadyMadeCore: Boolean
        get() = publicKey.isNotEmpty() ||
            flow.isNotEmpty() ||
            normalizedTransport == "xhttp" ||
            normalizedTransport == "grpc"

    /**
     * The transport is checked after normalization. A gRPC node without a serviceName is invalid.
     */
    val isValid: Boolean
        get() = host.isNotEmpty() &&
            port in 1..65535 &&
            uuid.isNotEmpty() &&
            isKnownTransport(normalizedTransport) &&
            (normalizedTransport != "grpc" || serviceName.isNotEmpty())

    /**
     * SHA-256 hex over the fields that identify this exit; empty if hashing
     * fails.
     */
    fun fingerprint(): String = try {
        // The order and the "|" separator fix every fingerprint, so reordering changes all of
        // them. The path, httpHost, mode, spkiPin and isPrivate fields are left out, so editing
        // them keeps the fingerprint.
        val material = listOf(
            host, port.toString(), id, uuid, flow, publicKey, shortId, sni,
            normalizedTransport, serviceName
        ).joinToString("|")
        // Each byte becomes two hex digits, giving a 64-character string.
        MessageDigest.getInstance("SHA-256")
            .digest(material.toByteArray())
            .joinToString("") { "%02x".format(it) }
    } catch (e: Throwable) {
        ""
    }

    /**
     * A handle that leaves out the UUID, keys and SNI: host, port, the id if
     * any, and the transport.
     */
    fun publicIdentity(): String = buildString {
        append(host).append(':').append(port)
        if (id.isNotEmpty()) append('#').append(id)
        append('/').append(normalizedTransport)
    }

    /**
     * Whether two nodes describe the same server configuration; mode,
     * spkiPin and isPrivate are not compared.
     */
    fun sameConfiguration(other: TunnelNode?): Boolean =
        other != null &&
            host == other.host && port == other.port &&
            id == other.id && uuid == other.uuid &&
            flow == other.flow && publicKey == other.publicKey &&
            shortId == other.shortId && sni == other.sni &&
            httpHost == other.httpHost &&
            normalizedTransport == other.normalizedTransport &&
            serviceName == other.serviceName &&
            normalizedPath == other.normalizedPath

    companion object {
        private val KNOWN_TRANSPORTS = setOf("tcp", "ws", "xhttp", "grpc")

        /**
         * Normalizes like normalizedTransport, and the two must stay in step.
         */
        fun isKnownTransport(transport: String): Boolean =
            transport.trim().lowercase(Locale.ROOT).ifEmpty { "tcp" } in KNOWN_TRANSPORTS
    }
}
