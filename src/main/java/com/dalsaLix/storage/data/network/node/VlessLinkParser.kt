package com.dalsaLix.storage.data.network.node

import java.net.URI
import java.net.URLDecoder

/** Reads a vless:// share link: uuid@host:port with the node's settings as query parameters. */
object VlessLinkParser {
    data class Link(
        val host: String,
        val port: Int,
        val uuid: String,
        val flow: String,
        val publicKey: String,
        val shortId: String,
        val sni: String,
        val transport: String,
        val path: String,
        val httpHost: String,
        val mode: String,
        val serviceName: String,
        val spkiPin: String,
    )

    /** Null when the text is not a vless link with a user, host and port. */
    fun parse(text: String): Link? {
        /**
         * Malformed text gives null rather than an exception.
         */
        val uri = runCatching { URI(text.trim()) }.getOrNull() ?: return null
        if (!uri.scheme.equals("vless", ignoreCase = true)) return null
        val uuid = uri.userInfo?.takeIf { it.isNotBlank() } ?: return null
        /**
         * URI keeps IPv6 literals in brackets, so [::1] becomes ::1 here.
         */
        val host = uri.host?.trim('[', ']')?.takeIf { it.isNotBlank() } ?: return null
        /**
         * A missing port reads as -1 and is rejected.
         */
        if (uri.port !in 1..65535) return null
        /**
         * Pairs without '=' are dropped, and a value keeps any later '='. When a key repeats, its
         * last value wins. Only values are URL-decoded; keys stay raw.
         */
        val query = uri.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            val (key, value) = it.split('=', limit = 2)
            key to URLDecoder.decode(value, "UTF-8")
        }
        /**
         * Absent parameters become empty, except type, which defaults to tcp, and path, which
         * defaults to /. For example, ?type=ws&path=%2Fa gives transport ws and path /a.
         */
        return Link(
            host = host,
            port = uri.port,
            uuid = uuid,
            flow = query["flow"].orEmpty(),
            publicKey = query["pbk"].orEmpty(),
            shortId = query["sid"].orEmpty(),
            sni = query["sni"].orEmpty(),
            transport = query["type"] ?: "tcp",
            path = query["path"] ?: "/",
            httpHost = query["host"].orEmpty(),
            mode = query["mode"].orEmpty(),
            serviceName = query["serviceName"].orEmpty(),
            spkiPin = query["pin"].orEmpty(),
        )
    }
}
