/*
 * Runs the SDK's start once and keeps its outcome in a deferred that every later caller shares.
 * init starts the engine if it is not started, builds a JSON object from the key and the custom
 * props, and evaluates adService.init with it. It then completes the deferred with success, or
 * with the engine's error on failure. await lets other coroutines wait on that same outcome for a
 * bounded time.
 */
package com.solrivia.mobile

import com.solrivia.mobile.js.JavaScriptEngine
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Starts the engine and the bundle's SDK with the publisher's params; later waits share the result. */
class Initialization(private val engine: JavaScriptEngine) {
    private val result = CompletableDeferred<InitResult>()

    /**
     * True only once a success is stored, so a stored failure also reads as not initialized.
     */
    val isInitialized: Boolean
        get() = result.isCompleted && result.getCompleted() is InitSuccess

    suspend fun init(params: InitParams): InitResult {
        // Once an outcome is stored, later calls return it without evaluating the script again.
        if (result.isCompleted) return result.getCompleted()
        if (!engine.isStarted()) engine.start()
        val props = buildJsonObject {
            put("key", params.key)
            params.customProps?.forEach { (k, v) -> put(k, v) }
        }
        val outcome = when (val r = engine.evaluateJavaScript("adService.init($props)")) {
            is JavaScriptEngine.EvaluateSuccess -> InitSuccess
            is JavaScriptEngine.EvaluateFailure -> InitFailure(r.error)
        }
        result.complete(outcome)
        return outcome
    }

    /** Waits up to [timeoutMs] for init to finish. */
    suspend fun await(timeoutMs: Long): InitResult? = withTimeoutOrNull(timeoutMs) { result.await() }
}
