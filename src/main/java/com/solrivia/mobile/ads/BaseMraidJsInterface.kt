/*
 * Connects an Android WebView to the MRAID script in its page. The page calls the
 * @JavascriptInterface methods to read sizes, positions and orientation, or to ask for actions.
 * The class sends native events back by posting `mraid.*` calls into the page. Listeners set up in
 * init, for layout, attach/detach, scroll and window focus, drive the viewability and exposure
 * updates. The last viewability flag and exposure JSON are cached, so unchanged values are not
 * sent again. Actions that are not implemented report an error to the page, and the action methods
 * end by calling mraid.nativeCallComplete().
 */
package com.solrivia.mobile.ads

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Rect
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.solrivia.mobile.ads.mraid.OrientationProperties
import com.solrivia.mobile.js.defaultJson
import com.solrivia.mobile.ktx.pxToDp
import java.util.Locale
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

@Suppress("unused")
open class BaseMraidJsInterface(private val webView: WebView) : MraidJsInterface {

    /**
     * Called from open() only when the view is not an AdWebView, or was recently tapped. It gets
     * the URL exactly as the script passed it, which may be null.
     */
    var onOpen: ((url: String?) -> Unit)? = null
    var onClose: (() -> Unit)? = null
    var onOrientationPropertiesChange: ((OrientationProperties) -> Unit)? = null

    /**
     * Stays null until the first onViewableChange, so the first report is always sent, whether it
     * is true or false.
     */
    private var isViewable: Boolean? = null
    /**
     * Re-read after each attach through a posted task. getDefaultPosition returns "{}" while this
     * is still null.
     */
    private var defaultRect: Rect? = null
    /**
     * onExposureChange compares each new payload with this string and skips sending when they are
     * equal.
     */
    private var lastExposureJson: String? = null

    /**
     * Kept as fields so the same listener objects can be removed again in
     * onViewDetachedFromWindow.
     */
    private val windowFocusListener =
        ViewTreeObserver.OnWindowFocusChangeListener {
            onViewableChange(webView.isFullyVisible())
            onExposureChange()
        }

    private val scrollListener =
        ViewTreeObserver.OnScrollChangedListener {
            onViewableChange(webView.isFullyVisible())
            onExposureChange()
        }

    init {
        // Runs on every layout pass, but onSizeChange fires only when width or height changes. For
        // example, moving from 0..300 to 10..310 keeps the width at 300, so no size event is sent.
        // Exposure is still recomputed.
        webView.addOnLayoutChangeListener { view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            val width = right - left
            val height = bottom - top
            val oldWidth = oldRight - oldLeft
            val oldHeight = oldBottom - oldTop
            if (width != oldWidth || height != oldHeight) {
                onSizeChange(width, height)
            }
            // Viewability is checked only while attached. A detached view is reported as not
            // viewable by the detach callback instead.
            if (view.isAttachedToWindow) {
                onViewableChange(webView.isFullyVisible())
            }
            onExposureChange()
        }
        webView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                v.viewTreeObserver.let {
                    it.addOnWindowFocusChangeListener(windowFocusListener)
                    it.addOnScrollChangedListener(scrollListener)
                }
                // Posted to the view's queue, so the rect is read after the current attach
                // dispatch has finished.
                webView.post {
                    val rect = Rect()
                    webView.getGlobalVisibleRect(rect)
                    defaultRect = rect
                    onExposureChange()
                }
            }

            override fun onViewDetachedFromWindow(v: View) {
                // Removing listeners from a ViewTreeObserver that is no longer alive throws
                // IllegalStateException, so a dead observer is skipped.
                v.viewTreeObserver.takeIf { it.isAlive }?.let {
                    it.removeOnWindowFocusChangeListener(windowFocusListener)
                    it.removeOnScrollChangedListener(scrollListener)
                }
                onViewableChange(false)
                // Detaching always reports HIDDEN. This class sends no other state when the view
                // is attached again.
                onStateChange(MraidJsInterface.State.HIDDEN)
                onExposureChange()
            }
        })
        // The attach callback will not fire for a view that is already attached, so the listeners
        // are registered and the default rect is read here directly.
        if (webView.isAttachedToWindow) {
            webView.viewTreeObserver.addOnScrollChangedListener(scrollListener)
            webView.viewTreeObserver.addOnWindowFocusChangeListener(windowFocusListener)
            webView.post { defaultRect = Rect().also { webView.getGlobalVisibleRect(it) }; onExposureChange() }
        }
    }

    /**
     * True only when the visible rect covers the view's full width and height. Any clipping makes
     * it false, for example a 300x250 view with only 300x200 on screen.
     */
    private fun WebView.isFullyVisible(): Boolean {
        val visibleRect = Rect()
        val isVisible = getGlobalVisibleRect(visibleRect)
        return isVisible && visibleRect.height() == height && visibleRect.width() == width
    }

    /**
     * Public, and also driven by the scroll, focus, layout and attach listeners. Failures are
     * logged, not thrown.
     */
    fun onExposureChange() {
        try {
            val json = webView.buildExposureJson()
            if (json == lastExposureJson) return
            lastExposureJson = json
            evaluateJavascript("mraid.onExposureChange('$json');")
        } catch (error: Throwable) {
            Log.e(TAG, "Failed onExposureChange() for MRAID: ${Log.getStackTraceString(error)}")
        }
    }

    /**
     * Returns the fixed zero payload when the view is detached, lacks window focus, has no visible
     * rect, or has zero area. Otherwise, a 400x200 view with 400x100 visible gives 40000/80000*100
     * = 50.00 percent. The visible rectangle is measured from the view's own on-screen top-left
     * corner and converted to dp.
     */
    private fun View.buildExposureJson(): String {
        // The product is computed as Long so large width times height cannot overflow Int.
        val totalArea = width.toLong() * height
        val visibleRect = Rect()
        val hasVisibleRect = isAttachedToWindow && hasWindowFocus() &&
            getGlobalVisibleRect(visibleRect) && totalArea > 0
        if (!hasVisibleRect) {
            return """{"exposedPercentage":0,"visibleRectangle":null,"occlusionRectangles":null}"""
        }
        val visibleArea = visibleRect.width().toLong() * visibleRect.height()
        val percentage = (visibleArea.toDouble() / totalArea * 100).coerceIn(0.0, 100.0)
        // Locale.US keeps the decimal separator a dot, so the JSON stays valid in locales that use
        // a comma.
        val percentText = String.format(Locale.US, "%.2f", percentage)
        val location = IntArray(2).also { getLocationOnScreen(it) }
        val context = this.context
        val visibleX = (visibleRect.left - location[0]).pxToDp(context)
        val visibleY = (visibleRect.top - location[1]).pxToDp(context)
        val visibleWidth = visibleRect.width().pxToDp(context)
        val visibleHeight = visibleRect.height().pxToDp(context)
        return """{"exposedPercentage":$percentText,""" +
            """"visibleRectangle":{"x":$visibleX,"y":$visibleY,""" +
            """"width":$visibleWidth,"height":$visibleHeight},""" +
            """"occlusionRectangles":null}"""
    }

    @JavascriptInterface
    override fun getMaxSize(): String? {
        val result = mutableMapOf<String, Int>()
        try {
            val context = webView.context
            var width = webView.width
            var height = webView.height
            // Before the first layout the view reports zero size, so the full display size in
            // pixels is used instead.
            if (width <= 0 || height <= 0) {
                width = context.resources.displayMetrics.widthPixels
                height = context.resources.displayMetrics.heightPixels
            }
            result["width"] = width.pxToDp(context)
            result["height"] = height.pxToDp(context)
            return defaultJson.encodeToString(result)

        } catch (error: Exception) {
            Log.e(TAG, "Failed getMaxSize() for MRAID: ${Log.getStackTraceString(error)}")
            return "{}"
        }
    }

    @JavascriptInterface
    override fun getScreenSize(): String? {
        val result = mutableMapOf<String, Int>()
        try {
            val context = webView.context
            // Based on the display metrics, not the WebView's own bounds.
            val width = context.resources.displayMetrics.widthPixels
            val height = context.resources.displayMetrics.heightPixels
            result["width"] = width.pxToDp(context)
            result["height"] = height.pxToDp(context)
            return defaultJson.encodeToString(result)

        } catch (error: Exception) {
            Log.e(TAG, "Failed getMaxSize() for MRAID: ${Log.getStackTraceString(error)}")
            return "{}"
        }
    }

    /**
     * Width and height are found by subtracting the converted edges, not by converting the rect's
     * width and height directly.
     */
    private fun getPosition(position: Rect): String? {
        val result = mutableMapOf<String, Int>()
        val context = webView.context
        result["x"] = position.left.pxToDp(context)
        result["y"] = position.top.pxToDp(context)
        result["width"] = position.right.pxToDp(context) - position.left.pxToDp(context)
        result["height"] = position.bottom.pxToDp(context) - position.top.pxToDp(context)
        return defaultJson.encodeToString(result)
    }

    @JavascriptInterface
    override fun getDefaultPosition(): String? { // In DP
        try {
            // Returns "{}" until the posted attach task has stored a rect.
            return defaultRect?.let { getPosition(it) } ?: "{}"
        } catch (error: Exception) {
            Log.e(TAG, "Failed getCurrentPosition() for MRAID: ${Log.getStackTraceString(error)}")
            return "{}"
        }
    }

    @JavascriptInterface
    override fun getCurrentPosition(): String? { // In DP
        // Uses only the visible part of the view, so a clipped view reports a smaller size here
        // than its full bounds.
        val clipBounds = Rect()
        webView.getGlobalVisibleRect(clipBounds)
        try {
            return getPosition(clipBounds)
        } catch (error: Exception) {
            Log.e(TAG, "Failed getCurrentPosition() for MRAID: ${Log.getStackTraceString(error)}")
            return "{}"
        }
    }

    @JavascriptInterface
    override fun onOrientationPropertiesChanged(properties: String?) {
        // When properties is null the host callback is skipped, but completion is still signalled.
        // Malformed JSON is logged and does not reach the callback.
        if (properties != null) {
            try {
                onOrientationPropertiesChange?.invoke(
                    defaultJson.decodeFromString<OrientationProperties>(properties)
                )
            } catch (error: Throwable) {
                Log.e(
                    TAG,
                    "Failed onOrientationPropertiesChanged() for MRAID: ${Log.getStackTraceString(error)}"
                )
            }
        }
        notifyMraidEventHandler()
    }

    @JavascriptInterface
    override fun getPlacementType(): String? {
        // The script gets null back after the error event is queued.
        onError("not_implemented", "getPlacementType")
        return null
    }

    @JavascriptInterface
    override fun close() {
        try {
            // Any exception from the host callback is logged, and nativeCallComplete is still sent
            // afterwards.
            onClose?.invoke()
        } catch (error: Throwable) {
            Log.e(TAG, "Failed close() for MRAID: ${Log.getStackTraceString(error)}")
        }
        notifyMraidEventHandler()
    }

    @JavascriptInterface
    override fun resize() {
        onError("not_implemented", "resize")
        notifyMraidEventHandler()
    }

    @JavascriptInterface
    override fun expand() {
        expand(null)
    }

    @JavascriptInterface
    override fun expand(url: String?) {
        onError("not_implemented", "expand")
        notifyMraidEventHandler()
    }

    /**
     * Tells the page that a native call has finished. Every action method here calls it last,
     * whatever the outcome.
     */
    private fun notifyMraidEventHandler() {
        evaluateJavascript("mraid.nativeCallComplete();")
    }

    private fun evaluateJavascript(script: String) {
        webView.post {
            webView.evaluateJavascript(
                "javascript: if (window.mraid  ) { $script }",
                {}
            )
        }
    }

    @JavascriptInterface
    override fun open(url: String?) {
        try {
            val adWebView = webView as? AdWebView
            // Opening is allowed only after a recent tap on an AdWebView. Without one, the attempt
            // is reported as a blocked navigation and onOpen is not called.
            if (adWebView != null && !adWebView.wasRecentlyTapped) {
                adWebView.reportBlockedNavigation("mraid.open", url)
            } else {
                onOpen?.invoke(url)
            }
        } catch (error: Throwable) {
            Log.e(TAG, "Failed open() for MRAID: ${Log.getStackTraceString(error)}")
        }
        notifyMraidEventHandler()
    }

    /**
     * All arguments are ignored. The call is only acknowledged.
     */
    @JavascriptInterface
    override fun javaScriptCallback(handlerHash: String?, method: String?, value: String?) {
        notifyMraidEventHandler()
    }

    @JavascriptInterface
    override fun supports(feature: String?): Boolean {
        // Reports every feature as unsupported.
        return false
    }

    @JavascriptInterface
    override fun createCalendarEvent(parameters: String?) {
        onError("not_implemented", "createCalendarEvent")
        notifyMraidEventHandler()
    }

    @JavascriptInterface
    override fun storePicture(url: String?) {
        onError("not_implemented", "storePicture")
        notifyMraidEventHandler()
    }

    @JavascriptInterface
    override fun playVideo(url: String?) {
        onError("not_implemented", "playVideo")
        notifyMraidEventHandler()
    }

    @JavascriptInterface
    override fun getLocation(): String? {
        onError("not_implemented", "getLocation")
        // Unlike getPlacementType, this returns an empty JSON object rather than null.
        return "{}"
    }

    /**
     * The orientation comes from the current configuration. It counts as locked only when the
     * hosting activity requests one of the four fixed orientations. Sensor-based or unspecified
     * requests, or no activity found, give false. On any failure it falls back to portrait and
     * unlocked.
     */
    @JavascriptInterface
    override fun getCurrentAppOrientation(): String {
        try {
            val context = webView.context
            val isLandscape = context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
            val orientation = if (isLandscape) "landscape" else "portrait"

            val activity = findActivity(context)
            val requestedOrientation = activity?.requestedOrientation
            val locked = requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ||
                requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
                requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT ||
                requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            return """{"orientation":"$orientation","locked":$locked}"""
        } catch (error: Throwable) {
            Log.e(TAG, "Failed getCurrentAppOrientation() for MRAID: ${Log.getStackTraceString(error)}")
            return """{"orientation":"portrait","locked":false}"""
        }
    }

    /**
     * Follows the baseContext chain through ContextWrappers and returns the first Activity found.
     * It returns null once it reaches a context that is not a wrapper.
     */
    private fun findActivity(context: Context): Activity? {
        var current: Context? = context
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return null
    }

    @JavascriptInterface
    override fun unload() {
        onError("not_implemented", "unload")
        notifyMraidEventHandler()
    }

    fun onReady() {
        evaluateJavascript("mraid.onReady();")
    }

    fun onStateChange(state: MraidJsInterface.State) {
        evaluateJavascript("mraid.onStateChange('${state.state}');")
    }

    fun onViewableChange(isViewable: Boolean) {
        // Only a real change is sent to the page. This keeps scroll and focus callbacks from
        // flooding it with repeated values.
        if (isViewable != this.isViewable) {
            this.isViewable = isViewable
            evaluateJavascript("mraid.onViewableChange($isViewable);")
        }
    }

    /**
     * Takes pixel sizes and converts them to dp before sending.
     */
    fun onSizeChange(width: Int, height: Int) {
        evaluateJavascript("mraid.onSizeChange(${width.pxToDp(webView.context)}, ${height.pxToDp(webView.context)});")
    }

    fun onError(message: String, action: String) {
        // Called by each unimplemented method in this class with "not_implemented" and that
        // method's name.
        evaluateJavascript("mraid.onError('$message', '$action');")
    }

    companion object {
        private val TAG = BaseMraidJsInterface::class.java.simpleName
    }
}
