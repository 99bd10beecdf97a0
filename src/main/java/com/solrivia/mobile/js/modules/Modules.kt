package com.solrivia.mobile.js.modules

import com.solrivia.mobile.ads.WebViewChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** A module that holds resources until it is closed. */
interface ClosableModule {
    fun close()
}

/** The JS `application` module: opens URLs for the ad. */
interface Application {
    suspend fun openUrl(props: JsonElement?, onPayload: suspend (String) -> Unit)
}

/** The JS `storage` module: string values kept across launches. */
abstract class LocalStorageBase {
    abstract suspend fun setItem(key: String, value: String?)

    abstract suspend fun getItem(key: String): String?
}

/** The JS `adDialog` module: the fullscreen dialog an ad loads into and shows. */
interface AdDialogModule {
    fun load(props: JsonElement?, onPayload: suspend (String) -> Unit, evaluateJavaScript: suspend (String) -> Unit)

    fun show(props: JsonElement?, onPayload: suspend (String) -> Unit, evaluateJavaScript: suspend (String) -> Unit)

    fun switchScene(props: JsonElement?, onPayload: suspend (String) -> Unit)

    fun dismiss(onPayload: suspend (String) -> Unit)
}

/** The JS `storeKit` module (app store product pages). */
interface StoreKit

/** The JS `adAttributionKit` module (install attribution). */
interface AdAttributionKit

/** The JS `adViewController` module: scene switches and dismissal of an ad shown in a view. */
class AdViewController {
    var onSwitch: ((Int) -> Unit)? = null
    var onDismiss: (() -> Unit)? = null

    fun switchScene(scene: Int) {
        onSwitch?.invoke(scene)
    }

    fun dismiss() {
        onDismiss?.invoke()
    }

    @Serializable
    data class SwitchProps(val scene: Double? = null)
}

/** The channel between an ad's web views and its JS root. */
class DefaultWebViewChannel : WebViewChannel, ClosableModule {
    private val toPage = MutableSharedFlow<WebViewChannel.Command>(extraBufferCapacity = 64)
    private val fromPage = MutableSharedFlow<WebViewChannel.Command>(extraBufferCapacity = 64)

    override val commands: Flow<WebViewChannel.Command> = toPage

    /** Commands the page sent, for the JS side. */
    val pageCommands: Flow<WebViewChannel.Command> = fromPage

    override fun receiveCommand(command: WebViewChannel.Command) {
        if (!isClosed) fromPage.tryEmit(command)
    }

    /** Sends a command to the page. */
    fun sendCommand(command: WebViewChannel.Command) {
        if (!isClosed) toPage.tryEmit(command)
    }

    @Volatile
    var jsRoot: String = "adService"
        private set

    @Volatile
    var isClosed = false
        private set

    /** Points the channel at a shared-engine session's root. */
    fun bindJsRoot(root: String) {
        jsRoot = root
    }

    override fun close() {
        isClosed = true
    }
}
