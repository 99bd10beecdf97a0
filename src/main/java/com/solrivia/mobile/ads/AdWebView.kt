package com.solrivia.mobile.ads

import android.annotation.SuppressLint
import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.webkit.WebView

/** The web view an ad's scene renders in: it tells user taps apart and reports blocked navigations. */
@SuppressLint("ViewConstructor")
open class AdWebView(context: Context) : WebView(context) {
    /** Told of each navigation that was blocked, with its reason and URL. */
    var onNavigationBlocked: ((String) -> Unit)? = null

    private var lastTapMs = 0L
    private var released = false

    /** Whether the user tapped the view within the last [TAP_WINDOW_MS]. */
    val wasRecentlyTapped: Boolean
        get() = lastTapMs != 0L && SystemClock.uptimeMillis() - lastTapMs <= TAP_WINDOW_MS

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_UP) lastTapMs = SystemClock.uptimeMillis()
        return super.onTouchEvent(event)
    }

    fun reportBlockedNavigation(reason: String, url: String?) {
        onNavigationBlocked?.invoke("reason=$reason url=$url")
    }

    /** Stops loading and frees the view; later calls do nothing. */
    fun release() {
        if (released) return
        released = true
        stopLoading()
        post { destroy() }
    }

    companion object {
        const val TAP_WINDOW_MS = 1000L
    }
}
