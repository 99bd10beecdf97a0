package com.solrivia.mobile

import android.util.Log
import com.solrivia.mobile.js.AdSessionRegistry
import com.solrivia.mobile.js.JavaScriptEngine

/**
 * The SDK's core: the one SDK instance, its shared JavaScript engine and session registry, and
 * its session log (written to the Android log). No instance exists until the SDK is started.
 */
class SolriviaMobileInternal(
    val sharedEngine: JavaScriptEngine,
    val adSessionRegistry: AdSessionRegistry?,
) {
    /** Bridge level of the bundle and of the native side; the shared engine needs 2 or more. */
    val bundleBridgeCapability: Int
        get() = sharedEngine.bundleBridgeCapability()

    val bridgeLevel: Int
        get() = sharedEngine.bridgeLevel()

    /** Waits for the engine to start. */
    suspend fun awaitInitBounded() {
        if (!sharedEngine.isStarted()) sharedEngine.start()
    }

    fun logSessionEvent(event: String, message: String?, module: String? = null, errorCode: Int? = null) {
        Log.i("Solrivia", listOfNotNull(event, module, errorCode?.toString(), message).joinToString(" "))
    }

    companion object {
        const val VERSION = "1.0.0"

        @Volatile
        @get:JvmName("currentInstance")
        @set:JvmName("setCurrentInstance")
        var instance: SolriviaMobileInternal? = null

        @JvmStatic
        fun getInstance(): SolriviaMobileInternal? = instance
    }
}
