/*
 * Watches the global layout passes of a root view and reports keyboard show and hide transitions
 * to a Delegate. It judges visibility by how far the visible window frame falls short of the root
 * view's full height. Call start to attach the detector and stop to detach it.
 */
package com.dalsaLix.ui.ai.chat

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

import com.dalsaLix.utils.extentions.delegate.unsafeLazy

class KeyboardVisibilityDetector(
    private val rootView: View,
    private val delegate: Delegate,
) {

    interface Delegate {

        fun onKeyboardHidden()
        fun onKeyboardShown(keyboardHeight: Int)
    }

    /**
     * The listener is created lazily once, so stop removes the same instance that start added.
     */
    private val globalLayoutListener by unsafeLazy { createGlobalLayoutListener() }

    private var isKeyboardVisible = false

    private fun createGlobalLayoutListener(): ViewTreeObserver.OnGlobalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        val rect = Rect()
        rootView.getWindowVisibleDisplayFrame(rect)
        val screenHeight = rootView.rootView.height
        // For example, a root height of 2000 with a frame bottom of 1200 gives 800. That is above
        // the 300 threshold, so onKeyboardShown(800) fires.
        val keypadHeight = screenHeight - rect.bottom

        // The keyboard counts as visible once it covers more than 15% of the screen
        val isKeyboardNowVisible = keypadHeight > screenHeight * 0.15

        // Only changes are reported. Because the flag starts false, a first layout pass with no
        // keyboard calls neither delegate method.
        if (isKeyboardNowVisible != isKeyboardVisible) {
            isKeyboardVisible = isKeyboardNowVisible
            if (isKeyboardVisible) {
                delegate.onKeyboardShown(keypadHeight)
            } else {
                delegate.onKeyboardHidden()
            }
        }
    }

    fun start() {
        rootView.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
    }

    fun stop() {
        rootView.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
    }

    companion object {
    }
}
