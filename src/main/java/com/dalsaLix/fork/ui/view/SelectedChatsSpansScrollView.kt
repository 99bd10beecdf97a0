/*
 * Wraps a SelectedChatsSpansContainer in a vertical ScrollView and passes span adds, removes and
 * the height-change listener straight through to it. Measuring caps the view at three span rows
 * plus padding and gap, then shrinks it to fit a shorter container. Drawing clips off a gap strip
 * at the bottom. The top fade edge appears only once the content is scrolled, and it uses the last
 * background color set.
 */
package com.dalsaLix.fork.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.widget.ScrollView
import com.dalsaLix.fork.extensions.dpToPx
import org.telegram.messenger.AndroidUtilities
import org.telegram.ui.Components.LayoutHelper

internal class SelectedChatsSpansScrollView(context: Context) : ScrollView(context) {
    private val flow = SelectedChatsSpansContainer(context)
    /**
     * Returned by getSolidColor so the fading edge blends into the background; it stays
     * transparent until setBackgroundColor is called.
     */
    private var solidBackgroundColor = Color.TRANSPARENT

    init {
        isVerticalScrollBarEnabled = false
        isVerticalFadingEdgeEnabled = true
        setFadingEdgeLength(20f.dpToPx())
        addView(flow, LayoutHelper.createFrame(
            LayoutHelper.MATCH_PARENT,
            LayoutHelper.WRAP_CONTENT,
        ))
    }

    fun setOnContainerHeightChanged(listener: Runnable?) = flow.setOnContainerHeightChanged(listener)

    fun addSpan(span: View) = flow.addSpan(span)

    fun removeSpan(span: View) = flow.removeSpan(span)

    /**
     * The top fade appears as soon as the view is scrolled at all, and there is never a bottom
     * fade.
     */
    override fun getTopFadingEdgeStrength(): Float =
        if (scrollY > 0) 1f else 0f

    override fun getBottomFadingEdgeStrength(): Float = 0f

    override fun getSolidColor(): Int = solidBackgroundColor

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxHeight = maxHeightPx()
        val constrainedHeightSpec = MeasureSpec.makeMeasureSpec(
            maxHeight,
            MeasureSpec.AT_MOST,
        )
        // With AT_MOST, the ScrollView never measures taller than maxHeight, even when the
        // container is taller; the extra content scrolls.
        super.onMeasure(widthMeasureSpec, constrainedHeightSpec)

        val flowHeight = flow.measuredHeight
        // Shrinking happens only for a non-empty container that fits; an empty one (height 0) or a
        // taller one keeps the height super measured, capped at maxHeight.
        if (flowHeight in 1..maxHeight) {
            // In dp terms, a container of 60 becomes 60 - 10 + 5.5 = 55.5 tall.
            setMeasuredDimension(measuredWidth, flowHeight - 10f.dpToPx() + gapPx())
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Asked on every intercept pass so the parent does not take over vertical drags meant for
        // this scroll view.
        parent.requestDisallowInterceptTouchEvent(true)
        return super.onInterceptTouchEvent(ev)
    }

    override fun dispatchDraw(canvas: Canvas) {
        // The canvas is in scrolled coordinates, so the clip starts at scrollY; it leaves out the
        // bottom gapPx strip of the visible area.
        canvas.clipRect(
            0,
            scrollY,
            width,
            scrollY + height - gapPx()
        )
        super.dispatchDraw(canvas)
    }

    override fun setBackgroundColor(color: Int) {
        super.setBackgroundColor(color)
        solidBackgroundColor = color
        // Edge-effect glow is tinted with the same color as the background.
        AndroidUtilities.setScrollViewEdgeEffectColor(this, color)
    }

    private fun maxHeightPx(): Int {
        val maxVisibleRows = 3
        // In dp this is 10 + 40 × 3 + 32 + 5.5 = 167.5 before conversion; each term is converted
        // separately.
        return 10f.dpToPx() + 40f.dpToPx() * maxVisibleRows + 32f.dpToPx() + gapPx()
    }

    private fun gapPx(): Int = 5.5f.dpToPx()

    companion object {
    }
}
