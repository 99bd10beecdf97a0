/*
 * Builds a web view for one web scene and wires its MRAID bridge, solrivia bridge and web client
 * to this view's callback fields. load then suspends until the page finishes, fails or times out.
 * On success the bridges are told they are ready and this view is returned; on failure everything
 * created is torn down through destroy, which owners can also call later. The callback fields are
 * read only when an event fires, so they can be replaced at any time.
 */
package com.solrivia.mobile.ads

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView
import android.widget.FrameLayout
import com.solrivia.mobile.ads.scene.WebViewScene
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/** One scene of an ad, rendered in an [AdWebView] with its MRAID bridge. */
@SuppressLint("ViewConstructor", "SetJavaScriptEnabled")
class AdView(
    context: Context,
    private val scene: WebViewScene,
    private val webViewChannel: WebViewChannel,
    private val jsInterfaceFactory: (WebView) -> BaseMraidJsInterface,
) : FrameLayout(context) {
    var onClick: ((String?) -> Unit)? = null
    var onCloseClick: (() -> Unit)? = null
    var adChoicesPlacement: AdChoicesPlacement? = null
    var onAdChoicesClick: ((String) -> Unit)? = null
    var onWebViewNavigationBlocked: ((String) -> Unit)? = null
    var onWebViewClick: ((String) -> Unit)? = null
    var onSwitchScene: ((Int) -> Unit)? = null

    private var webView: AdWebView? = null
    private var jsInterface: SolriviaJsInterface? = null

    sealed class LoadResult

    class LoadSuccess(val view: AdView) : LoadResult()

    class LoadFailure(val error: String) : LoadResult()

    /** Loads the scene's page; fails on a load error or after [LOAD_TIMEOUT_MS]. */
    suspend fun load(): LoadResult {
        val html = scene.html
        val url = scene.url
        /**
         * A scene needs HTML or a URL. With HTML, the URL serves only as the base URL.
         */
        if (html == null && url == null) return LoadFailure("scene has no content")
        val done = CompletableDeferred<String?>()
        val view = AdWebView(context)
        view.settings.javaScriptEnabled = true
        view.onNavigationBlocked = { onWebViewNavigationBlocked?.invoke(it) }
        val mraid = jsInterfaceFactory(view).apply {
            // An MRAID open with a URL is reported as a web view click; one without a URL is
            // reported as a plain click with null.
            onOpen = { link -> link?.let { onWebViewClick?.invoke(it) } ?: onClick?.invoke(null) }
            onClose = { onCloseClick?.invoke() }
        }
        view.addJavascriptInterface(mraid, "mraidBridge")
        val bridge = SolriviaJsInterface("", view, webViewChannel).apply {
            onClose = { onCloseClick?.invoke() }
            onSwitchScene = { this@AdView.onSwitchScene?.invoke(it) }
        }
        view.addJavascriptInterface(bridge, "solriviaBridge")
        view.webViewClient = AdWebViewClient(LOAD_TIMEOUT_MS).apply {
            // The first of finish or error completes done, and later completions are ignored. Null
            // means the page finished, and text is an error.
            onFinishLoading = { done.complete(null) }
            onError = { done.complete(it) }
            onOpenExternalLink = { link -> link?.let { onWebViewClick?.invoke(it) } }
        }
        webView = view
        jsInterface = bridge
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        if (html != null) view.loadDataWithBaseURL(url, html, "text/html", "utf-8", null) else view.loadUrl(url!!)
        // An empty outcome is a finished load; the client reports its own timeout, this one is a backstop.
        val outcome = withTimeoutOrNull(LOAD_TIMEOUT_MS + 1000) { done.await() ?: "" } ?: "WebView load timed out"
        /**
         * Any non-empty outcome tears the view down. For example, with no client callback by
         * 11,000 ms, the outcome is "WebView load timed out".
         */
        if (outcome.isNotEmpty()) {
            destroy()
            return LoadFailure(outcome)
        }
        /**
         * The bridges are told they are ready only after the page has loaded.
         */
        bridge.onReady()
        mraid.onReady()
        return LoadSuccess(this)
    }

    /**
     * Fields are nulled, so a second call finds nothing left to free, and AdWebView.release also
     * ignores repeats.
     */
    fun destroy() {
        jsInterface?.destroy()
        jsInterface = null
        webView?.release()
        removeAllViews()
        webView = null
    }

    companion object {
        /**
         * The web client gets this value, and load's own wait runs one second longer.
         */
        const val LOAD_TIMEOUT_MS = 10_000L
    }
}
