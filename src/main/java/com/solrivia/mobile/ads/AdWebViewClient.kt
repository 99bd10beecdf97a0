/*
 * Client for an ad WebView that settles each load as either finished or failed, and reports that
 * outcome through the callbacks. The first of markLoaded, handleTimeout and onRenderProcessGone to
 * run sets isLoaded or isError, and the later ones then do nothing. Resource errors are collected
 * only so a timeout message can name the failing hosts. Main-frame loads are blocked unless they
 * use the data or about scheme. Other navigations go to onOpenExternalLink when the user tapped,
 * and are reported as blocked otherwise.
 */
package com.solrivia.mobile.ads

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream

/**
 * With a null timeoutMsec no timeout is armed, so only a render-process loss can end the load with
 * an error.
 */
internal open class AdWebViewClient constructor(private val timeoutMsec: Long? = null) : WebViewClient() {

    companion object {
        private val TAG: String = AdWebViewClient::class.java.simpleName
        /**
         * A blocked main-frame request gets this status with an empty body, so no page content is
         * loaded.
         */
        private const val HTTP_NO_CONTENT = 204
        private const val MAX_RESOURCE_ERRORS = 10
        /**
         * A main-frame request whose scheme is null is not in this set, so it is blocked too.
         */
        private val OWN_LOAD_SCHEME_SET: Set<String?> = setOf(
            "data",
            "about",
        )
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Entries have the form host:code, so repeated failures of one host with one code count once.
     */
    private val resourceErrorList = mutableSetOf<String>()

    var onStartLoading: (() -> Unit)? = null
    var onFinishLoading: (() -> Unit)? = null
    var onError: ((String) -> Unit)? = null
    var onOpenExternalLink: ((String?) -> Unit)? = null

    /**
     * isLoaded and isError are never reset, so one outcome is reported per client.
     */
    private var isLoaded: Boolean = false
    private var isError: Boolean = false

    override fun onPageStarted(
        view: WebView?,
        url: String?,
        favicon: Bitmap?
    ) {
        if (view == null) {
            Log.e(TAG, "onPageStarted failed, WebView is null")
            return
        }

        try {
            super.onPageStarted(view, url, favicon)

            // Every page start before loading completes arms another timer; with timeoutMsec 5000
            // handleTimeout runs 5000 ms later on the main thread.
            if (!isLoaded) {
                timeoutMsec?.let { timeout ->
                    mainHandler.postDelayed({
                        handleTimeout(view, timeout)
                    }, timeout)
                }
            }

            onStartLoading?.invoke()
        } catch (e: Exception) {
            Log.e(TAG, "onPageStarted failed for url: $url : ${Log.getStackTraceString(e)}")
        }
    }

    override fun onPageCommitVisible(view: WebView?, url: String?) {
        super.onPageCommitVisible(view, url)

        if (view == null) {
            Log.e(TAG, "onPageCommitVisible failed, WebView is null")
            return
        }
        // This can run before onPageFinished, so the ad counts as loaded as soon as content is
        // visible.
        markLoaded()
    }

    private fun markLoaded() {
        if (isLoaded || isError) return
        isLoaded = true
        onFinishLoading?.invoke()
    }

    private fun handleTimeout(view: WebView?, timeoutMs: Long) {
        if (isLoaded || isError) return
        // isError is set before release so that any later onPageFinished or commit callback
        // returns early.
        isError = true
        (view as? AdWebView)?.release()
        val details = if (resourceErrorList.isNotEmpty()) {
            "; failed=${resourceErrorList.joinToString(",")}"
        } else {
            ""
        }
        onError?.invoke("WebView load timed out in $timeoutMs ms$details")
    }

    override fun onRenderProcessGone(
        view: WebView?,
        detail: RenderProcessGoneDetail?
    ): Boolean {
        try {
            val didCrash: Boolean? = detail?.didCrash()
            // An error is reported only while no outcome is set, but the view is released in every
            // case.
            if (!isLoaded && !isError) {
                isError = true
                onError?.invoke("WebView render process gone (didCrash=$didCrash)")
            }
            (view as? AdWebView)?.release()
        } catch (_: Exception) {
        }
        // Returning true keeps the host app alive after the WebView's renderer dies.
        return true
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)
        recordResourceError(request, error?.errorCode)
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        super.onReceivedHttpError(view, request, errorResponse)
        recordResourceError(request, errorResponse?.statusCode)
    }

    private fun recordResourceError(request: WebResourceRequest?, code: Int?) {
        val host = request?.url?.host ?: return
        // The list is capped at 10 entries so the timeout message stays short; later errors are
        // dropped.
        if (resourceErrorList.size >= MAX_RESOURCE_ERRORS) return
        // A 404 from a host gives host:404, and a missing code gives host:?.
        resourceErrorList.add("$host:${code ?: "?"}")
    }

    override fun onPageFinished(
        view: WebView?,
        url: String?
    ) {
        // After a timeout or renderer loss, a finished page is ignored.
        if (isError) return

        if (view == null) {
            Log.e(TAG, "onPageFinished failed, WebView is null")
            return
        }

        Log.d(TAG, "onPageFinished: $view")

        try {
            markLoaded()

            // The background is made transparent only after a load that did not fail.
            view.setBackgroundColor(Color.TRANSPARENT)
        } catch (e: Exception) {
            Log.e(TAG, "onPageFinished failed for url: $url : ${Log.getStackTraceString(e)}")
        }
    }

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        // Returning null here lets the WebView load the request as usual.
        if (request == null) return null
        // Block main-frame navigations to non-own-load schemes.
        // Reported with reason="intercept" so this path is distinguishable
        // from the shouldOverrideUrlLoading blocks ("override").
        if (request.isForMainFrame && request.url?.scheme !in OWN_LOAD_SCHEME_SET) {
            (view as? AdWebView)?.reportBlockedNavigation("intercept", request.url?.toString())
            return WebResourceResponse(
                "text/plain",
                "utf-8",
                HTTP_NO_CONTENT,
                "No Content",
                emptyMap(),
                ByteArrayInputStream(ByteArray(0)),
            )
        }
        return super.shouldInterceptRequest(view, request)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean =
        handleNavigation(view, request?.url?.toString(), request?.hasGesture() == true)

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean =
        handleNavigation(view, url, hasGesture = false)

    private fun handleNavigation(view: WebView?, url: String?, hasGesture: Boolean): Boolean {
        Log.d(TAG, "shouldOverrideUrlLoading, url: $url")

        if (view == null) {
            Log.e(TAG, "shouldOverrideUrlLoading failed, WebView is null")
            return false
        }

        try {
            // Only user-initiated navigations are opened externally; others are reported and blocked
            val adWebView = view as? AdWebView
            // The deprecated overload has no gesture flag, so it relies only on wasRecentlyTapped.
            val tapped = hasGesture || adWebView?.wasRecentlyTapped == true
            if (tapped) {
                onOpenExternalLink?.invoke(url)
            } else {
                adWebView?.reportBlockedNavigation("override", url)
            }
        } catch (e: Exception) {
            Log.e(TAG, "shouldOverrideUrlLoading failed for url: $url : ${Log.getStackTraceString(e)}")
        }

        // Returning true stops the WebView from loading the URL itself, whether the link was
        // opened externally or blocked.
        return true
    }
}
