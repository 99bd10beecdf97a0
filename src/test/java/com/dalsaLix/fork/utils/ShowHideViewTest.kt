/*
 * Checks that a ShowHideView anchored to the bottom hides through intermediate bottom margins
 * rather than jumping straight to its end value, by recording every margin that its layout params
 * receive.
 */
package com.dalsaLix.fork.utils

import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.telegram.messenger.AndroidUtilities
import org.telegram.ui.idle
import org.telegram.ui.Components.SizeNotifierFrameLayout

@RunWith(RobolectricTestRunner::class)
class ShowHideViewTest {

    @Test
    fun aBottomViewSlidesWhenItHides() {
        val context = RuntimeEnvironment.getApplication()
        val margins = mutableListOf<Int>()
        // The hide distance is 50 and the direction is bottom. The subclass records each
        // bottomMargin set while the view animates.
        val view = object : ShowHideView(context, SizeNotifierFrameLayout(context), animationDistance = { 50 }, animationDirection = Gravity.BOTTOM) {
            override fun setLayoutParams(params: ViewGroup.LayoutParams) {
                super.setLayoutParams(params)
                (params as? ViewGroup.MarginLayoutParams)?.let { margins += it.bottomMargin }
            }
        }
        // The view needs a FrameLayout parent so that its layout params are margin params.
        FrameLayout(context).addView(view, FrameLayout.LayoutParams(100, 100))

        view.showOrHide(show = false, animated = true)
        idle()
        // on its way from shown (0) to hidden (50 dp)
        assertTrue("$margins", margins.any { it > 0 && it < AndroidUtilities.dp(50f) })
    }
}
