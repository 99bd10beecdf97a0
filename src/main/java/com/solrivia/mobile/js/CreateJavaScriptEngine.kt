package com.solrivia.mobile.js

import android.content.Context
import android.os.Build
import android.webkit.WebView
import com.solrivia.mobile.js.JavaScriptEngine.EvaluateSuccess

import com.solrivia.mobile.logger.LogContext
import com.solrivia.mobile.logger.LogService

/**
 * Builds the WebView-backed engine when WebView is usable (API 26+ and `WebView.getCurrentWebViewPackage()`
 * resolvable), otherwise an engine that does nothing.
 */
fun createJavaScriptEngine(
  context: Context,
  javaScriptModules: JavaScriptModules,
  bundleSource: JSBundleSource,
  logService: LogService,
  logContextProvider: () -> LogContext = { LogContext() },
): JavaScriptEngine {
  // Below API 26 the unsupported engine is always returned.
  if (Build.VERSION.SDK_INT >= 26) {
    // Any Throwable, including a failure inside the engine constructor, selects the unsupported
    // engine.
    try {
      // Resolved by name, as the method only exists from API 26.
      WebView::class.java.getMethod("getCurrentWebViewPackage")
      return AndroidJavaScriptEngine(
        context = context,
        javaScriptModules = javaScriptModules,
        bundleSource = bundleSource,
        logService = logService,
        logContextProvider = logContextProvider,
      )
    } catch (e: Throwable) {
      // WebView unavailable: fall through to the unsupported engine.
    }
  }
  return UnsupportedJavaScriptEngine()
}

/**
 * Engine used when WebView is unavailable: evaluation always yields an empty JSON object.
 */
private class UnsupportedJavaScriptEngine : JavaScriptEngine {
  /**
   * Callers get a parseable empty object rather than an error.
   */
  override suspend fun evaluateJavaScript(script: String) = EvaluateSuccess("{}")

  override fun close() = Unit
}
