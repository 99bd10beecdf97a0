/*
 * Shows the dialog types as a horizontally scrolling row of TopicView items and draws a selection
 * pill behind them that slides between items. The float indicatorPosition is the shared state:
 * clicks animate it, selectDialogType jumps it, updateIndicatorPosition pushes each visible item's
 * progress from it, and drawIndicator reads it on every list draw. A click records direction,
 * stores the selection, starts the animation and then runs the callback. selectDialogType only
 * moves the indicator and scrolls; it never runs the callback or changes lastSelectionDirection.
 */
package com.dalsaLix.fork.ui.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.InsetDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.children
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.fork.enums.DialogType
import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.utils.Callbacks.Callback1
import com.dalsaLix.ui.topics.TopicView
import com.dalsaLix.utils.extentions.delegate.unsafeLazy
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import org.telegram.messenger.AndroidUtilities
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.CubicBezierInterpolator
import org.telegram.ui.Components.LayoutHelper
import org.telegram.ui.Components.RecyclerListView

class DialogTypesChooserView(context: Context) : FrameLayout(context), TabsChooserView {

    private var onDialogTypeClickAction: Callback1<DialogType>? = null

    /**
     * Built on first access, which happens in init when the list is added as a child.
     */
    private val listView: RecyclerListView by unsafeLazy { initListView() }
    private val listAdapter = ListAdapter()

    private var dialogTypes = emptyList<DialogType>()
    private var selectedDialogType: DialogType? = null

    /**
     * Always 1 or -1. It is set only by user clicks: 1 when the clicked index is past the current
     * indicator position, otherwise -1.
     */
    override var lastSelectionDirection = 1
        private set

    private val indicatorPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val indicatorRect = RectF()
    private val fromPillRect = RectF()
    private val toPillRect = RectF()

    private var indicatorPosition = 0f
    private var indicatorAnimator: ValueAnimator? = null

    init {
        addView(listView, LayoutHelper.createFrame(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER))
        setupListeners()
    }

    fun setDialogTypes(dialogTypes: List<DialogType>) {
        this.dialogTypes = dialogTypes
        notifyDataSetChanged()
    }

    fun selectDialogType(dialogType: DialogType) {
        val newPosition = dialogTypes.indexOf(dialogType)
        if (newPosition != -1) {
            // Reselecting the current type skips the indicator update but still scrolls it into
            // view.
            if (selectedDialogType != dialogType) {
                selectedDialogType = dialogType
                // A running click animation would otherwise keep overwriting the position just
                // set.
                indicatorAnimator?.cancel()
                updateIndicatorPosition(newPosition.toFloat())
            }

            listView.scrollToPosition(newPosition)
        }
    }

    fun setDialogTypeClickCallback(callback: Callback1<DialogType>) {
        this.onDialogTypeClickAction = callback
    }

    fun notifyDataSetChanged() {
        listAdapter.notifyDataSetChanged()
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // While the list reports it can scroll left, the grandparent is asked not to steal the
        // gesture.
        parent?.parent?.requestDisallowInterceptTouchEvent(listView.canScrollToLeft())
        return super.onInterceptTouchEvent(event)
    }

    private fun initListView(): RecyclerListView = object : RecyclerListView(context) {

        // The pill is drawn before the children so it sits behind the item views.
        override fun dispatchDraw(canvas: Canvas) {
            drawIndicator(canvas)
            super.dispatchDraw(canvas)
        }
    }.apply {
        val cornerRadius = 16.dpToPx()
        background = InsetDrawable(
            Theme.createRoundRectDrawable(cornerRadius, Theme.getColor(Theme.key_windowBackgroundWhite)),
            0, 8.dpToPx(), 0, 8.dpToPx()
        )
        // With clipping off, the pill and items can draw outside the padded area.
        clipToPadding = false
        clipChildren = false
        layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        adapter = listAdapter
        setPadding(0, 0, 0, 0)
    }

    private fun setupListeners() {
        listView.setOnItemClickListener { _, position, _, _ ->
            val dialogType = dialogTypes.getOrNull(position) ?: return@setOnItemClickListener
            // Prevent selecting the same item
            if (dialogType == selectedDialogType) return@setOnItemClickListener

            // Save selection direction
            lastSelectionDirection = if (position > indicatorPosition) 1 else -1
            selectedDialogType = dialogType
            animateIndicatorTo(position)

            onDialogTypeClickAction?.invoke(dialogType)
        }
    }

    private fun animateIndicatorTo(targetIndex: Int) {
        indicatorAnimator?.cancel()
        // The animation starts from the current position, so retargeting mid-animation continues
        // without a jump.
        indicatorAnimator = ValueAnimator.ofFloat(indicatorPosition, targetIndex.toFloat()).apply {
            duration = 250
            interpolator = CubicBezierInterpolator.DEFAULT
            addUpdateListener { updateIndicatorPosition(it.animatedValue as Float) }
            start()
        }
    }

    private fun updateIndicatorPosition(newPosition: Float) {
        indicatorPosition = newPosition
        listView.children.forEach {
            if (it !is TopicView) return@forEach
            val position = listView.getChildAdapterPosition(it)
            if (position == RecyclerView.NO_POSITION) return@forEach
            val progress = getSelectionProgress(position)
            it.setSelectionProgress(progress)
        }
        // Forces a list redraw so dispatchDraw repaints the pill at the new position.
        listView.invalidate()
    }

    private fun getSelectionProgress(position: Int): Float {
        // Progress is 1 at the indicator and falls off linearly to 0 one item away. For example,
        // at 1.25, item 1 gets 0.75, item 2 gets 0.25 and item 3 gets 0.
        val progress = 1f - abs(indicatorPosition - position)
        return progress.coerceAtLeast(0f)
    }

    private fun drawIndicator(canvas: Canvas) {
        if (dialogTypes.isEmpty()) return

        // Neighbouring indices around the fractional position are clamped so a stale position
        // after the list shrinks stays in range. For example, 1.25 gives from 1 and to 2.
        val fromPos = floor(indicatorPosition.toDouble()).toInt().coerceIn(dialogTypes.indices)
        val toPos = ceil(indicatorPosition.toDouble()).toInt().coerceIn(dialogTypes.indices)

        val fromView = listView.layoutManager?.findViewByPosition(fromPos) as? TopicView
        val toView = listView.layoutManager?.findViewByPosition(toPos) as? TopicView

        // If neither neighbour is laid out, nothing is drawn. If only one is laid out, both rects
        // come from it, so the pill sits on that item.
        val anchorView = fromView ?: toView ?: return

        anchorView.getPillBounds(fromPillRect)

        val targetView = toView ?: fromView
        targetView?.getPillBounds(toPillRect)

        // For position 1.25 the fraction is 0.25, so the left and right edges lie a quarter of the
        // way from the item 1 pill to the item 2 pill. Top and bottom come only from the from
        // pill.
        val fraction = indicatorPosition - fromPos
        indicatorRect.set(
            AndroidUtilities.lerp(fromPillRect.left, toPillRect.left, fraction),
            fromPillRect.top,
            AndroidUtilities.lerp(fromPillRect.right, toPillRect.right, fraction),
            fromPillRect.bottom
        )

        SegmentedTabsView.drawIndicator(canvas, indicatorPaint, indicatorRect)
    }

    //region Recycler Adapter
    private inner class ListAdapter : RecyclerListView.SelectionAdapter() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return RecyclerListView.Holder(
                TopicView(context, null, 0, 16, false, true).apply {
                    layoutParams = LayoutHelper.createRecycler(ViewGroup.LayoutParams.WRAP_CONTENT, 48)
                }
            )
        }

        override fun getItemCount(): Int = dialogTypes.size

        override fun isEnabled(holder: RecyclerView.ViewHolder): Boolean = true

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val topicView = holder.itemView as TopicView
            val dialogType = dialogTypes[position]
            topicView.setDialogType(dialogType, dialogType == selectedDialogType)
            // Items bound after scrolling get their progress here, because updateIndicatorPosition
            // only reaches children that are already attached.
            topicView.setSelectionProgress(getSelectionProgress(position))
        }
    }
    //endregion
}
