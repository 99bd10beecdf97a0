@file:JvmName("ForkViewExtKt")

package com.dalsaLix.fork.extensions

import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import org.telegram.messenger.LocaleController

/** Sets the start and end padding, swapped in a right-to-left layout. */
fun View.setPaddingIfRTL(start: Int, end: Int) {
    if (LocaleController.isRTL) {
        setPadding(end, paddingTop, start, paddingBottom)
    } else {
        setPadding(start, paddingTop, end, paddingBottom)
    }
}

/** Gravity.LEFT, or Gravity.RIGHT in a right-to-left layout. */
fun leftGravityRTL(): Int = if (LocaleController.isRTL) Gravity.RIGHT else Gravity.LEFT

/** Sends a touch down and up at the view's centre, so it shows its pressed state and clicks. */
fun View.simulateFullClick() {
    val time = SystemClock.uptimeMillis()
    val x = width / 2f
    val y = height / 2f
    val down = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0)
    val up = MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0)
    dispatchTouchEvent(down)
    dispatchTouchEvent(up)
    down.recycle()
    up.recycle()
}

fun WebView.triggerJSMethod(script: String) {
    evaluateJavascript(script.removePrefix("javascript:"), null)
}

/** Runs block once the page has finished loading its scripts. */
fun WebView.waitJavascript(block: () -> Unit) {
    evaluateJavascript("(function(){return document.readyState;})();") { state ->
        if (state == "\"complete\"") block() else post { waitJavascript(block) }
    }
}
