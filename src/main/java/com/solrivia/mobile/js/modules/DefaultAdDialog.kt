/*
 * Connects JavaScript requests for an ad dialog to an AdDialog by decoding JSON props and replying
 * through onPayload with "{}" on success or an error payload. Every request runs as a coroutine on
 * one shared scope through bridgeLaunch. Dialog events are sent back to the page as adDialog.fire…
 * calls on that same scope. After close cancels the scope, new requests and event forwards
 * launched on it do not run.
 */
package com.solrivia.mobile.js.modules

import com.solrivia.mobile.solriviaMain
import com.solrivia.mobile.interstitialads.AdDialog
import com.solrivia.mobile.js.defaultJson
import com.solrivia.mobile.js.errorPayload
import com.solrivia.mobile.js.escapeForJs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonElement

internal class DefaultAdDialog(private val adDialog: AdDialog): AdDialogModule, ClosableModule {

    override fun load(
        props: JsonElement?,
        onPayload: suspend (String) -> Unit,
        evaluateJavaScript: suspend (String) -> Unit
    ) {
        coroutineScope.bridgeLaunch(onPayload = onPayload) {
            // If decoding throws, the error is printed and treated as missing props, so null and
            // malformed props both get the same error payload and adDialog.load is never called.
            val loadProps = try {
                props?.let { defaultJson.decodeFromJsonElement(AdDialog.LoadProps.serializer().nullable, it) }
            } catch (e: Throwable) {
                e.printStackTrace()
                null
            } ?: run {
                onPayload(errorPayload("AdDialog.load: props is empty or invalid"))
                return@bridgeLaunch
            }

            val result = adDialog.load(
                props = loadProps,
                events = AdDialog.Events(
                    onClick = { scene: Int, button: Int ->
                        coroutineScope.launch {
                            // Scene and button are Ints, so they are put into the script as-is
                            // without escaping.
                            evaluateJavaScript("adDialog.fireClick($scene, $button)")
                        }
                    },
                    onWebViewClick = { scene: Int, url: String? ->
                        coroutineScope.launch {
                            // A null URL becomes the JS literal null; otherwise the value is
                            // escaped and wrapped in backticks so it reaches the page as a
                            // template string.
                            val urlValue = url?.let { "`${escapeForJs(it)}`" } ?: "null"
                            evaluateJavaScript("adDialog.fireWebViewClick($scene, $urlValue)")
                        }
                    },
                    onWebViewLoadError = { scene, error ->
                        coroutineScope.launch {
                            val errorValue = error?.let { "`${escapeForJs(it)}`" } ?: "null"
                            evaluateJavaScript("adDialog.fireWebViewError($scene, $errorValue)")
                        }
                    }
                )
            )
            // The reply is sent only after adDialog.load returns, so the page waits until loading
            // finishes or fails.
            when (result) {
                AdDialog.LoadSuccess -> onPayload("{}")
                is AdDialog.LoadFailure -> onPayload(errorPayload(result.error))
            }
        }
    }

    override fun show(
        props: JsonElement?,
        onPayload: suspend (String) -> Unit,
        evaluateJavaScript: suspend (String) -> Unit
    ) {
        coroutineScope.bridgeLaunch(onPayload = onPayload) {
            // Unlike load, a decode error is not caught here. Null or missing props fall back to a
            // default ShowProps.
            val showProps = props?.let { defaultJson.decodeFromJsonElement(AdDialog.ShowProps.serializer().nullable, it) }
            // No reply is sent when show returns; the result comes later through onSuccess or
            // onError.
            adDialog.show(
                props = showProps ?: AdDialog.ShowProps(),
                events = AdDialog.ShowEvents(
                    onClosed = {
                        coroutineScope.launch {
                            evaluateJavaScript("adDialog.fireDialogClose()")
                        }
                    },
                    onSuccess = { coroutineScope.launch { onPayload("{}") } },
                    onError = { coroutineScope.launch { onPayload(errorPayload(it)) } },
                )
            )
        }
    }

    override fun switchScene(props: JsonElement?, onPayload: suspend (String) -> Unit) {
        coroutineScope.bridgeLaunch(onPayload = onPayload) {
            val switchProps = props?.let { defaultJson.decodeFromJsonElement(AdViewController.SwitchProps.serializer().nullable, it) }

            // With no scene, the dialog is left unchanged but the page still gets "{}".
            switchProps?.scene?.let { adDialog.switchScene(it.toInt()) }

            onPayload("{}")
        }
    }

    override fun dismiss(onPayload: suspend (String) -> Unit) {
        coroutineScope.bridgeLaunch(onPayload = onPayload) {
            adDialog.dismiss()
            onPayload("{}")
        }
    }

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others in this scope.
     */
    private val coroutineScope = CoroutineScope(solriviaMain + SupervisorJob() + bridgeModuleCrashHandler("adDialog"))

    override fun close() {
        // Also stops any event forwards that are still pending.
        coroutineScope.cancel("AdDialog closed")
    }
}
