/*
 * Adapts a View to the viewability tracker's surface interface and holds the view only through a
 * weak reference. visibleFraction first runs the hidden-reason checks, whose last step fills the
 * shared rect. It then passes the view area, the on-screen area and the display area to the
 * tracker's formula. observe replaces any earlier attach listener, and stopObserving removes it.
 */
package com.dalsaLix.ui.ads

import android.graphics.Rect
import android.view.View

import java.lang.ref.WeakReference

import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.ApplicationLoader

/**
 * [AdViewabilityTracker.Surface] backed by a live [View].
 *
 * Reports attachment, visibility and the reason the view is hidden. Coverage is
 * supplied by the caller through [isCovered].
 */
class AdViewSurface(
    view: View,
    private val isCovered: (View) -> Boolean = { false },
) : AdViewabilityTracker.Surface {

    private val viewRef = WeakReference(view)
    private val rect = Rect()
    private var listener: View.OnAttachStateChangeListener? = null

    override fun isAttached(): Boolean {
        val v = viewRef.get() ?: return false
        return v.isAttachedToWindow
    }

    override fun visibleFraction(): Float {
        val v = viewRef.get() ?: return 0f
        // Also fills [rect] with the on-screen frame of the view.
        if (hiddenReason(v) != null) return 0f
        val total = AndroidUtilities.displaySize.let { it.x.toFloat() * it.y }
        val visible = v.width.toFloat() * v.height.toFloat()
        // rect is valid here only because hiddenReason returned null, which means
        // getGlobalVisibleRect has just succeeded and written the on-screen frame into it.
        val onScreen = rect.width().toFloat() * rect.height().toFloat()
        return AdViewabilityTracker.visibleFraction(visible, onScreen, total)
    }

    override fun hiddenReason(): String {
        return viewRef.get()?.let { hiddenReason(it) } ?: "collected"
    }

    // The checks run in a fixed order and the first match wins. A detached view reports "detached"
    // even if it is also paused or transparent. getGlobalVisibleRect runs last, so rect is written
    // only after every earlier check has passed.
    private fun hiddenReason(view: View): String? {
        if (view.windowToken == null) return "detached"
        if (view.windowVisibility != View.VISIBLE) return "window_hidden"
        if (ApplicationLoader.mainInterfacePaused) return "activity_paused"
        if (isCovered(view)) return "covered"
        if (!view.isShown) return "not_shown"
        if (view.alpha <= 0.01f) return "transparent"
        if (view.width <= 0 || view.height <= 0) return "not_laid_out"
        if (!view.getGlobalVisibleRect(rect)) return "off_screen"
        return null
    }

    override fun observe(onAttached: () -> Unit, onDetached: () -> Unit) {
        val v = viewRef.get() ?: return
        // Removing the previous listener first keeps at most one registered, so calling observe
        // again does not deliver attach and detach callbacks twice.
        stopObserving()
        val l = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = onAttached()
            override fun onViewDetachedFromWindow(v: View) = onDetached()
        }
        v.addOnAttachStateChangeListener(l)
        listener = l
    }

    override fun stopObserving() {
        val l = listener ?: return
        // If the view has been collected, only the stored listener reference is cleared.
        viewRef.get()?.removeOnAttachStateChangeListener(l)
        listener = null
    }
}
