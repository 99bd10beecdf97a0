package com.solrivia.mobile.ads.scene

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One screen of an ad's creative. */
@Serializable
sealed class Scene

/** A scene rendered by a web view from HTML or a URL. */
@Serializable
@SerialName("webview")
data class WebViewScene(
    val html: String? = null,
    val url: String? = null,
    /** Whether a click opens in the external browser. */
    val clickBrowser: Boolean = true,
) : Scene()
