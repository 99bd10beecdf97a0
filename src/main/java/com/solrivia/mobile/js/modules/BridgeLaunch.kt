package com.solrivia.mobile.js.modules

import com.solrivia.mobile.SolriviaMobileInternal
import com.solrivia.mobile.js.errorPayload
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Wraps a bridge handler body so a thrown failure becomes an error payload
 * delivered via [onPayload]. Cancellation is re-thrown so structured cancellation
 * survives; a failure while delivering the error payload is swallowed.
 */
internal suspend fun bridgeGuard(
    onPayload: suspend (String) -> Unit,
    block: suspend () -> Unit,
) {
    try {
        block()
    } catch (ce: CancellationException) {
        // Cancellation is passed on rather than turned into an error payload, so a cancelled
        // caller isn't answered with a failure.
        throw ce
    } catch (t: Throwable) {
        // If sending the error payload itself fails, that failure is dropped, except cancellation,
        // which still propagates.
        runCatching {
            // The message falls back to the class simple name, which is null for anonymous
            // classes, and then to "unknown".
            onPayload(errorPayload(t.message ?: t::class.simpleName ?: "unknown"))
        }.onFailure { if (it is CancellationException) throw it }
    }
}

/**
 * A [CoroutineExceptionHandler] for a bridge module scope that reports uncaught
 * failures through [reportBridgeModuleCrash].
 */
internal fun bridgeModuleCrashHandler(module: String): CoroutineExceptionHandler =
    CoroutineExceptionHandler { _, exception ->
        reportBridgeModuleCrash(module, exception)
    }

/**
 * Records a module-coroutine crash as a session event. If the SDK instance isn't
 * available, nothing is recorded.
 */
internal fun reportBridgeModuleCrash(
    module: String,
    e: Throwable,
    errorCode: Int? = 60002,
) {
    SolriviaMobileInternal.instance?.logSessionEvent(
        "bridge-module-crash",
        e.message ?: e::class.simpleName,
        module,
        errorCode,
    )
}

/**
 * Launches [block] on this scope behind [bridgeGuard], so a failure surfaces as an
 * error payload instead of an uncaught exception.
 */
internal fun CoroutineScope.bridgeLaunch(
    onPayload: suspend (String) -> Unit,
    block: suspend () -> Unit,
): Job = launch { bridgeGuard(onPayload, block) }
