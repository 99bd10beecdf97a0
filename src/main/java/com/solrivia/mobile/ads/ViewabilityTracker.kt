package com.solrivia.mobile.ads

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View

/**
 * Watches a view until it is viewable (then [start]'s onViewable runs once) or its deadline passes
 * (then onExpired runs once), checking every [CHECK_INTERVAL_MS].
 */
class ViewabilityTracker(private val isViewable: (View) -> Boolean) {
    private val handler = Handler(Looper.getMainLooper())
    private var check: Runnable? = null

    fun start(view: View, deadlineMs: Long?, onExpired: () -> Unit, onViewable: () -> Unit) {
        cancel()
        val task = object : Runnable {
            override fun run() {
                when {
                    isViewable(view) -> { check = null; onViewable() }
                    deadlineMs != null && SystemClock.elapsedRealtime() >= deadlineMs -> { check = null; onExpired() }
                    else -> handler.postDelayed(this, CHECK_INTERVAL_MS)
                }
            }
        }
        check = task
        handler.post(task)
    }

    fun cancel() {
        check?.let(handler::removeCallbacks)
        check = null
    }

    companion object {
        const val CHECK_INTERVAL_MS = 200L

        /** Shown, attached, and with some of its area on screen. */
        fun defaultIsViewable(view: View): Boolean =
            view.isShown && view.isAttachedToWindow && view.width > 0 && view.height > 0 &&
                view.getGlobalVisibleRect(Rect())
    }
}
