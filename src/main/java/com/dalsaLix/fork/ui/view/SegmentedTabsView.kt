/*
 * Shows a horizontal row of TopicView tabs in a rounded container, with a translucent rounded
 * indicator that slides behind them. Subclasses fill it through setTabs, move the selection
 * through setSelectedIndex, and hear user taps through setTabSelectCallback. selectedIndex holds
 * the target tab, while indicatorPosition is a fractional position that a ValueAnimator moves
 * toward it. Each position update sets every tab's selection progress and invalidates the
 * container, whose dispatchDraw paints the indicator by interpolating between the pill bounds of
 * the two tabs around that position.
 */
package com.dalsaLix.fork.ui.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.InsetDrawable
import android.view.Gravity
import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.utils.Callbacks.Callback1
import com.dalsaLix.ui.topics.TopicView
import org.telegram.messenger.AndroidUtilities
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.CubicBezierInterpolator
import org.telegram.ui.Components.LayoutHelper
import android.widget.LinearLayout
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

abstract class SegmentedTabsView(context: Context) : LinearLayout(context), TabsChooserView {

    private var onTabSelectCallback: Callback1<Int>? = null
    private var selectedIndex = 0
    /**
     * Fractional tab position of the indicator; for example, 1.4 means 40% of the way from tab 1
     * to tab 2.
     */
    private var indicatorPosition = 0f
    private var indicatorAnimator: ValueAnimator? = null
    private val tabViews = ArrayList<TopicView>()
    private val indicatorPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val indicatorRect = RectF()
    private val fromPillRect = RectF()
    private val toPillRect = RectF()
    private val tabsContainer = object : LinearLayout(context) {
        // The indicator is drawn before the children, so it sits behind the tab titles.
        override fun dispatchDraw(canvas: Canvas) {
            drawIndicator(canvas)
            super.dispatchDraw(canvas)
        }
    }.apply {
        gravity = Gravity.CENTER
        isClickable = true
        // The 8dp top and bottom insets make the white rounded background 16dp shorter than the
        // container row.
        background = InsetDrawable(
            Theme.createRoundRectDrawable(
                dpToPx(16),
                Theme.getColor(Theme.key_windowBackgroundWhite)
            ),
            0, dpToPx(8), 0, dpToPx(8)
        )
    }

    /**
     * Set to 1 when the last selection moved to a higher index and -1 when it moved lower; it
     * starts at 1.
     */
    final override var lastSelectionDirection = 1
        private set

    init {
        gravity = Gravity.CENTER
        addView(tabsContainer, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, 48))
    }

    /** Updates the set of tab titles. */
    protected fun setTabs(titles: List<CharSequence>) {
        // Rebuilding resets every tab's progress from selectedIndex rather than indicatorPosition,
        // so any indicator motion in progress is not reflected in the new tab views.
        tabsContainer.removeAllViews()
        tabViews.clear()
        titles.forEachIndexed { index, title ->
            val topicView = TopicView(context, null, 0, 16, false, true).apply {
                setTitle(title)
                setSelectionProgress(if (index == selectedIndex) 1f else 0f)
                // Taps go through selectTab, so the select callback fires only for user clicks,
                // not for programmatic selection.
                setOnClickListener { selectTab(index) }
            }
            tabViews.add(topicView)
            tabsContainer.addView(topicView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, 48))
        }
    }

    /** Programmatically selects a tab, optionally animating the indicator. */
    protected fun setSelectedIndex(index: Int, animate: Boolean) {
        // Choosing the current index does nothing: direction, animation and callback are all left
        // unchanged.
        if (selectedIndex == index) return

        lastSelectionDirection = if (index > selectedIndex) 1 else -1
        selectedIndex = index
        // A running animation is cancelled and the new one starts from the current
        // indicatorPosition, so an interrupted slide continues from where it was.
        indicatorAnimator?.cancel()
        if (animate) {
            indicatorAnimator = ValueAnimator.ofFloat(indicatorPosition, index.toFloat()).apply {
                duration = 250
                interpolator = CubicBezierInterpolator.DEFAULT
                addUpdateListener { updateIndicatorPosition(it.animatedValue as Float) }
                start()
            }
        } else {
            updateIndicatorPosition(index.toFloat())
        }
    }

    protected fun setTabSelectCallback(callback: Callback1<Int>) {
        onTabSelectCallback = callback
    }

    /**
     * State and animation are updated before the callback runs, so the listener already sees the
     * new selection.
     */
    private fun selectTab(index: Int) {
        if (selectedIndex == index) return
        setSelectedIndex(index, animate = true)
        onTabSelectCallback?.invoke(index)
    }

    private fun updateIndicatorPosition(position: Float) {
        indicatorPosition = position
        tabViews.forEachIndexed { index, view ->
            view.setSelectionProgress((1f - abs(position - index)).coerceAtLeast(0f))
        }
        tabsContainer.invalidate()
    }

    private fun drawIndicator(canvas: Canvas) {
        if (tabViews.isEmpty()) return

        // Floor and ceil pick the two neighbouring tabs, clamped to valid indices. At 0.6 they are
        // tabs 0 and 1 with progress 0.6; at a whole number both are the same tab and progress is
        // 0.
        val fromIndex = floor(indicatorPosition).toInt().coerceIn(tabViews.indices)
        val toIndex = ceil(indicatorPosition).toInt().coerceIn(tabViews.indices)
        val progress = indicatorPosition - fromIndex

        tabViews[fromIndex].getPillBounds(fromPillRect)
        tabViews[toIndex].getPillBounds(toPillRect)

        // Only the left and right edges are interpolated; the top and bottom come from the
        // from-tab's pill.
        indicatorRect.set(
            AndroidUtilities.lerp(fromPillRect.left, toPillRect.left, progress),
            fromPillRect.top,
            AndroidUtilities.lerp(fromPillRect.right, toPillRect.right, progress),
            fromPillRect.bottom
        )
        Companion.drawIndicator(canvas, indicatorPaint, indicatorRect)
    }

    companion object {
        /**
         * The alpha is set after the theme colour, so it replaces the colour's own alpha with 31
         * out of 255; the corners use a 14dp radius.
         */
        internal fun drawIndicator(canvas: Canvas, paint: Paint, rect: RectF) {
            paint.color = Theme.getColor(Theme.key_actionBarTabLine)
            paint.alpha = 31
            canvas.drawRoundRect(rect, dpToPx(14).toFloat(), dpToPx(14).toFloat(), paint)
        }
    }
}
