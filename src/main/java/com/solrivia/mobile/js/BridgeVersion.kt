package com.solrivia.mobile.js

/**
 * The `bridgeVersion` wire-protocol tier.
 *
 * v1 is the script-result path (`javaScriptEngineBridge.callResult(...)`); v2 is the MessagePort path.
 */
internal object BridgeVersion {
  const val V1_POLLING = 1
  const val V2_MESSAGE_PORT = 2

  /** Highest version the native side supports. */
  const val NATIVE_MAX = V2_MESSAGE_PORT

  /** The engine's reported max capped at [NATIVE_MAX]; [V1_POLLING] when the engine reports none. */
  fun negotiate(status: JavaScriptEngine.Status?): Int = negotiate(status, NATIVE_MAX)

  /** [negotiate] against an explicit [nativeMax]. */
  fun negotiate(status: JavaScriptEngine.Status?, nativeMax: Int): Int {
    // A missing status or bridge entry means v1. For example, engine max 3 with native 2 gives 2.
    val engineMax = status?.bridge?.max ?: V1_POLLING
    return minOf(nativeMax, engineMax)
  }

  /** The engine's reported max clamped to [NATIVE_MAX]; [V1_POLLING] when the engine reports none. */
  fun bundleCapability(status: JavaScriptEngine.Status?): Int =
    minOf(NATIVE_MAX, status?.bridge?.max ?: V1_POLLING)
}
