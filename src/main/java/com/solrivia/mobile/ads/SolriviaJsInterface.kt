/*
 * Connects a WebView's JavaScript to native code in both directions. Calls from JavaScript have
 * missing arguments rejected and commands forwarded to the WebViewChannel. Close, close-button
 * visibility and scene switches are relaunched on the scope's dispatcher before the callbacks run.
 * Commands from the channel's command flow are evaluated as script in the WebView. Failures are
 * reported rather than thrown, and destroy stops the collector and any later callback launches.
 */
package com.solrivia.mobile.ads

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.solrivia.mobile.solriviaMain
import com.solrivia.mobile.js.modules.reportBridgeModuleCrash
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

internal class SolriviaJsInterface(
    private val script: String,
    private val webView: WebView,
    private val webViewChannel: WebViewChannel,
) {
    /**
     * SupervisorJob keeps one failing child from cancelling the scope, so the command collector
     * outlives a failed launch; anything escaping a child goes to the handler.
     */
    private val coroutineScope = CoroutineScope(
        solriviaMain.immediate +
            CoroutineName("SolriviaJsInterface") +
            SupervisorJob() +
            CoroutineExceptionHandler { _, t ->
                reportBridgeModuleCrash("solriviaJsInterface", t)
            },
    )

    // Reports each distinct rejection reason only once.
    private val rejectReporter = BridgeRejectReporter()

    /**
     * Each callback is read only when its launched block runs; a null callback means the event is
     * dropped.
     */
    var onClose: (() -> Unit)? = null
    var onNativeCloseVisible: ((Boolean) -> Unit)? = null
    var onSwitchScene: ((Int) -> Unit)? = null

    init {
        // This collector starts at construction and runs until destroy cancels the scope.
        coroutineScope.launch {
            webViewChannel.commands.collect { command ->
                receiveCommand(command)
            }
        }
    }

    // A missing action is rejected instead of forwarded; any failure in the
    // handler is reported rather than crashing the app.
    @JavascriptInterface
    fun sendCommand(action: String?, payload: String?) {
        try {
            if (action == null) {
                rejectReporter.reject("action missing or not a string")
                return
            }
            webViewChannel.receiveCommand(WebViewChannel.Command(action, payload))
        } catch (t: Throwable) {
            reportBridgeModuleCrash("solriviaJsInterface.sendCommand", t)
        }
    }

    @JavascriptInterface
    fun close() {
        // Catching inside the launched block reports the failure under this method's own name
        // instead of the scope handler's generic one.
        coroutineScope.launch {
            try {
                onClose?.invoke()
            } catch (t: Throwable) {
                reportBridgeModuleCrash("solriviaJsInterface.close", t, null)
            }
        }
    }

    @JavascriptInterface
    fun setNativeCloseVisible(visible: Boolean) {
        coroutineScope.launch {
            try {
                onNativeCloseVisible?.invoke(visible)
            } catch (t: Throwable) {
                reportBridgeModuleCrash("solriviaJsInterface.setNativeCloseVisible", t, null)
            }
        }
    }

    @JavascriptInterface
    fun switchScene(scene: Int) {
        coroutineScope.launch {
            try {
                onSwitchScene?.invoke(scene)
            } catch (t: Throwable) {
                reportBridgeModuleCrash("solriviaJsInterface.switchScene", t, null)
            }
        }
    }

    // `3.0` → 3, `2.5` → 2 (toInt truncates).
    @JavascriptInterface
    fun switchScene(scene: Double) =
        switchScene(scene.toInt())

    // Untyped JS args can land here as `null` or a non-numeric string: a
    // missing scene is rejected, a non-numeric one falls back to scene 0.
    @JavascriptInterface
    fun switchScene(scene: String?) {
        try {
            if (scene == null) {
                rejectReporter.reject("scene missing or not a string")
                return
            }
            // For example, "7" gives 7, while "abc" and " 7" both give 0, since toIntOrNull does
            // not trim.
            switchScene(scene.toIntOrNull() ?: 0)
        } catch (t: Throwable) {
            reportBridgeModuleCrash("solriviaJsInterface.switchScene", t)
        }
    }

    fun receiveCommand(command: WebViewChannel.Command) {
        // The empty callback discards the script's result.
        webView.evaluateJavascript(solriviaReceiveCommandScript(command)) { }
    }

    fun onReady() {
        // post queues the evaluation on the view's UI thread, whatever thread onReady is called
        // from.
        webView.post {
            webView.evaluateJavascript(script) { }
        }
    }

    fun destroy() {
        // Once the scope is cancelled, launches from close and the other callback methods never
        // run, but sendCommand still forwards to the channel.
        coroutineScope.cancel("SolriviaJsInterface destroyed")
    }
}
