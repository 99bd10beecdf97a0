/*
 * Walks the throwable and its cause chain, at most 16 links and stopping at a repeated instance,
 * and returns the first specific failure kind found. One exact token-refresh IOException with no
 * cause aborts the walk with null. If no link matched but one was an IOException, the result is IO
 * unless the top-level message is one of the integrity wrapper messages. Otherwise the result is
 * null.
 */
package com.dalsaLix.storage.data.network.monitor

import com.dalsaLix.storage.domain.model.nethealth.NetHealthFailureKind

import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Collections
import java.util.IdentityHashMap
import java.util.Locale

import javax.net.ssl.SSLException

/**
 * Определяет вид сетевого сбоя по цепочке причин исключения.
 */
internal object NetworkFailureClassifier {

    fun classify(throwable: Throwable): NetHealthFailureKind? {
        // The set compares by identity, so it detects cause cycles by reference rather than
        // through equals.
        val visited = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        var current: Throwable? = throwable
        var depth = 0
        var sawIo = false
        while (current != null && depth < MAX_CAUSE_DEPTH && visited.add(current)) {
            if (isUncountableSynthetic(current)) return null
            // The specific check runs before the IO flag, so an IOException that wraps an
            // UnknownHostException yields NXDOMAIN, not IO.
            classifySpecific(current)?.let { return it }
            if (current is IOException) sawIo = true
            current = current.cause
            depth++
        }
        // Обёртки ошибок Integrity не засчитываются как общий IO-сбой.
        if (sawIo && throwable.message !in INTEGRITY_WRAPPERS) return NetHealthFailureKind.IO
        return null
    }

    private fun isUncountableSynthetic(throwable: Throwable): Boolean =
        throwable is IOException &&
            throwable.cause == null &&
            throwable.message == "Token refresh failed: no connection"

    /**
     * Branch order matters. SocketTimeoutException must come before its parent
     * InterruptedIOException, and ConnectException and NoRouteToHostException before
     * SocketException. A SocketException without a reset message gets null here, but as an
     * IOException it can still lead to IO.
     */
    private fun classifySpecific(throwable: Throwable): NetHealthFailureKind? = when (throwable) {
        is UnknownHostException -> NetHealthFailureKind.NXDOMAIN
        is SSLException -> NetHealthFailureKind.TLS
        is ConnectException -> NetHealthFailureKind.CONNECT
        is NoRouteToHostException -> NetHealthFailureKind.CONNECT
        is SocketTimeoutException -> NetHealthFailureKind.TIMEOUT
        is SocketException -> if (throwable.message.isReset()) NetHealthFailureKind.RESET else null
        is InterruptedIOException -> NetHealthFailureKind.TIMEOUT
        else -> null
    }

    private fun String?.isReset(): Boolean {
        // A null message is not a reset; lowercasing with Locale.ROOT keeps the matching
        // independent of the device locale.
        val lower = this?.lowercase(Locale.ROOT) ?: return false
        return "reset" in lower || "broken pipe" in lower
    }

    private const val MAX_CAUSE_DEPTH = 16

    private val INTEGRITY_WRAPPERS = setOf(
        "Integrity retry failed",
        "Integrity key retry failed",
        "Play Integrity fallback failed",
    )
}
