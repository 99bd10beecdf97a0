package com.solrivia.mobile.js

import kotlinx.serialization.Serializable

/**
 * Abstraction over a JavaScript execution environment.
 */
interface JavaScriptEngine {

    /** Start the JS engine. */
    suspend fun start() {}

    /** Whether the engine is ready to run scripts. */
    fun isStarted(): Boolean = true

    /** Bridge capability level. */
    fun bridgeLevel(): Int = 1

    /** Evaluate a JS expression and return its string result. */
    suspend fun evaluateJavaScript(script: String): EvaluateResult

    /** Release native resources. */
    fun close()

    /** Bridge capability of the loaded bundle. */
    fun bundleBridgeCapability(): Int = 1

    /** Result of [JavaScriptEngine.evaluateJavaScript]. */
    sealed class EvaluateResult

    data class EvaluateSuccess(val result: String) : EvaluateResult()

    /**
     * Errors come back as text rather than thrown, so callers branch on the sealed type.
     */
    data class EvaluateFailure(val error: String) : EvaluateResult()

    /**
     * Fields default to null, so kotlinx.serialization accepts status JSON that omits either
     * platform.
     */
    @Serializable
    data class MinSdk(
        val android: String? = null,
        val ios: String? = null,
    )

    /**
     * A missing "max" deserializes to null, not zero; callers pick their own fallback level.
     */
    @Serializable
    data class BridgeCapability(
        val max: Int? = null,
    )

    /** Status reported by the JS bundle. */
    @Serializable
    data class Status(
        val loaded: Boolean? = null,
        val version: String? = null,
        val minSdkVersion: MinSdk? = null,
        val bridge: BridgeCapability? = null,
    )
}
