package com.dalsaLix.ui.ads

// The options-icon touch helpers that the ad cells and
// wrappers call.

import android.graphics.Rect
import android.view.MotionEvent
import android.view.View

private val feedbackHitRect = Rect()

/** Whether [ev] falls on the options (feedback) icon as it is shown on screen. */
fun handleFeedbackViewTouchEvent(view: View?, ev: MotionEvent): Boolean {
    if (view == null || !view.isShown || !view.getGlobalVisibleRect(feedbackHitRect)) return false
    return feedbackHitRect.contains(ev.rawX.toInt(), ev.rawY.toInt())
}

/** Shows the icon pressed, with the ripple starting under the finger, or releases it. */
fun updateFeedbackPressedState(view: View?, ev: MotionEvent, pressed: Boolean) {
    view ?: return
    if (pressed) {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        view.drawableHotspotChanged(ev.rawX - location[0], ev.rawY - location[1])
    }
    if (view.isPressed != pressed) view.isPressed = pressed
}

/** Hands [ev] to the options icon in the icon's own coordinates, so its click listeners see the gesture. */
fun dispatchEventToFeedbackView(view: View, ev: MotionEvent): Boolean {
    val location = IntArray(2)
    view.getLocationOnScreen(location)
    val local = MotionEvent.obtain(ev)
    local.setLocation(ev.rawX - location[0], ev.rawY - location[1])
    val handled = view.dispatchTouchEvent(local)
    local.recycle()
    return handled
}
