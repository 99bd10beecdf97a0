/*
 * Holds the SDK's single live instance and routes its calls to the shared JavaScript engine.
 * Building the object makes it the companion's instance. init stores the app key in
 * InitParamsHolder before handing over to Initialization. Flag and bid-token lookups evaluate
 * adService scripts on the engine and turn a failed evaluation into null or an empty string.
 * onDestroy invalidates the registry's sessions, closes the engine, and clears the instance only
 * if it is still this object.
 */
package com.solrivia.mobile

import android.util.Log
import com.solrivia.mobile.js.AdSessionRegistry
import com.solrivia.mobile.js.AppDataService

import com.solrivia.mobile.js.JavaScriptEngine
import com.solrivia.mobile.js.defaultJson
import com.solrivia.mobile.js.escapeForJs
import com.solrivia.mobile.logger.LogContext
import com.solrivia.mobile.logger.LogService
import com.solrivia.mobile.logger.LogSource
import com.solrivia.mobile.logger.kotlinSdkEvent
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * The SDK's core: the one SDK instance, its shared JavaScript engine and session registry, its
 * init state and its session log. It becomes the instance when built and stops being it on
 * [onDestroy].
 */
class SolriviaMobileInternal(
    private val initialization: Initialization,
    private val appDataService: AppDataService,
    javaScriptEngine: JavaScriptEngine,
    val adSessionRegistry: AdSessionRegistry?,
    private val logService: LogService,
    private val logContext: LogContext,
) {
    val sharedEngine: JavaScriptEngine = javaScriptEngine

    /** Bridge level of the bundle and of the native side; the shared engine needs 2 or more. */
    val bundleBridgeCapability: Int
        get() = sharedEngine.bundleBridgeCapability()

    val bridgeLevel: Int
        get() = sharedEngine.bridgeLevel()

    init {
        // The last object built wins: a second one replaces the first as instance, and the first
        // is not destroyed here.
        instance = this
    }

    fun isInitialized(): Boolean = initialization.isInitialized

    suspend fun init(params: InitParams): InitResult? {
        InitParamsHolder.appKey = params.key
        return initialization.init(params)
    }

    /** Waits for init, at most [INIT_WAIT_MS]. */
    suspend fun awaitInitBounded() {
        // The outcome is dropped, so callers go on after at most 5,000 ms whether init finished,
        // failed or is still running.
        initialization.await(INIT_WAIT_MS)
    }

    suspend fun getFlag(key: String): String? =
        evaluate("adService.getFlag(`${key.escapeForJs()}`)")?.takeUnless { it == "null" || it == "undefined" }

    suspend fun getBidToken(params: BidTokenParams): String =
        evaluate("adService.getBidToken(${defaultJson.encodeToString(params)})").orEmpty()

    fun setPrivacyParams(params: PrivacyParams?) {
        privacyParams = params
    }

    fun setCustomProps(props: Map<String, String>?) {
        customProps = props
    }

    @Volatile
    var privacyParams: PrivacyParams? = null
        private set

    @Volatile
    var customProps: Map<String, String>? = null
        private set

    fun sendEvent(eventName: String, params: Map<String, Any>?, source: LogSource) {
        val message = params?.let { map ->
            buildJsonObject { map.forEach { (k, v) -> put(k, JsonPrimitive(v.toString())) } }.toString()
        }
        logService.send(kotlinSdkEvent(eventName, ctx = logContext, message = message).copy(source = source))
    }

    fun logSessionEvent(event: String, message: String?, module: String? = null, errorCode: Int? = null) {
        Log.i("Solrivia", listOfNotNull(event, module, errorCode?.toString(), message).joinToString(" "))
    }

    fun onDestroy() {
        // The sessions are invalidated before the engine they run on is closed.
        adSessionRegistry?.tearDown()?.forEach { it.invalidateForSdkTeardown() }
        sharedEngine.close()
        // The identity check stops an older object's destroy from clearing a newer instance.
        if (instance === this) instance = null
    }

    private suspend fun evaluate(script: String): String? =
        (sharedEngine.evaluateJavaScript(script) as? JavaScriptEngine.EvaluateSuccess)?.result

    companion object {
        const val VERSION = "1.0.0"
        private const val INIT_WAIT_MS = 5_000L

        @Volatile
        @get:JvmName("currentInstance")
        @set:JvmName("setCurrentInstance")
        var instance: SolriviaMobileInternal? = null

        @JvmStatic
        fun getInstance(): SolriviaMobileInternal? = instance
    }
}
