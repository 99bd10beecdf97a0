/*
 * Displays a vertical list built from an AdapterDelegate and adds a sideways slide between tab
 * contents. updateItemsWithTabTransition captures the rows below a TabsChooserView child into a
 * bitmap, refreshes the items, then animates progress from 0 to 1. While that runs, a pre-draw
 * listener shifts the new rows in from one side, and dispatchDraw paints the old bitmap sliding
 * out the other way. Reorder section backgrounds are drawn under the rows and move with them.
 * finishTransition tears everything down on end, on detach and before a new transition starts.
 */
package com.dalsaLix.fork.recycler

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.ViewTreeObserver
import androidx.core.view.children
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import com.dalsaLix.fork.recycler.item.common.AdapterDelegate
import com.dalsaLix.fork.recycler.item.common.ReorderDelegate
import com.dalsaLix.fork.ui.view.TabsChooserView
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.CubicBezierInterpolator
import org.telegram.ui.Components.RecyclerListView

class SimpleRecyclerListView(
    context: Context,
    adapterDelegate: AdapterDelegate,
    resourcesProvider: Theme.ResourcesProvider? = null
) : RecyclerListView(context) {

    private val layoutManager: LinearLayoutManager
    private val adapter: SimpleRecyclerAdapter
    /**
     * Holds the old content below the tabs while a transition runs and is null when idle;
     * dispatchDraw ignores it once it has been recycled.
     */
    private var transitionSnapshot: Bitmap? = null
    /**
     * Y offset where the snapshot is drawn, equal to the tabs' bottom at capture time; it is also
     * the fallback boundary for shifting rows when no tabs view is found.
     */
    private var transitionSnapshotTop = 0
    private var transitionAnimator: ValueAnimator? = null
    /**
     * Sign of the slide: with a positive value the old content moves toward negative x and the new
     * content enters from positive x, and the reverse when it is negative.
     */
    private var transitionDirection = 1
    /**
     * A value of 1 means at rest; it is eased with TRANSITION_INTERPOLATOR wherever it is turned
     * into an offset.
     */
    private var transitionProgress = 1f
    /**
     * Reapplies row offsets before every frame, so rows laid out during the transition are shifted
     * too; returning true lets the frame draw.
     */
    private val transitionPreDrawListener = ViewTreeObserver.OnPreDrawListener {
        applyContentTransition()
        true
    }

    init {
        layoutManager = LinearLayoutManager(context)
        setLayoutManager(layoutManager)
        adapter = SimpleRecyclerAdapter(context, resourcesProvider).apply {
            setDelegate(adapterDelegate)
        }
        setAdapter(adapter)
        // Items animate with no delays, over 320 ms, using the same easing as the tab slide;
        // change animations are off.
        itemAnimator = DefaultItemAnimator().apply {
            setMoveDelay(0)
            setAddDelay(0)
            supportsChangeAnimations = false
            setDelayAnimations(false)
            setDurations(320)
            setInterpolator(TRANSITION_INTERPOLATOR)
        }
        // Clicks with no view are dropped; the rest reach the adapter with the touch coordinates.
        setOnItemClickListener { view, position, x, y ->
            if (view == null) return@setOnItemClickListener
            adapter.callOnItemClick(position, view, x, y)
        }

        updateItems()
    }

    fun updateItems(animated: Boolean = false) {
        adapter.updateItems(animated, true)
    }

    /** Shakes the row at [position] to point at it (to the left when [toLeft]), with a tap of haptics when [vibrate]. */
    fun shakeItem(position: Int, toLeft: Boolean, vibrate: Boolean) {
        val row = findViewHolderForAdapterPosition(position)?.itemView ?: return
        org.telegram.messenger.AndroidUtilities.shakeViewSpring(row, if (toLeft) -4f else 4f)
        if (vibrate) org.telegram.messenger.AndroidUtilities.vibrateCursor(row)
    }

    /**
     * Order matters. The snapshot is taken from the current rows before updateItems rebinds them,
     * and it is kept in a local because finishTransition recycles whatever is stored in
     * transitionSnapshot. The snapshot top is saved before the teardown and restored after it.
     * Direction defaults to 1 without a tabs view.
     */
    fun updateItemsWithTabTransition() {
        val direction = children
            .filterIsInstance<TabsChooserView>()
            .firstOrNull()
            ?.lastSelectionDirection ?: 1
        val snapshot = createContentSnapshot()
        val currentSnapshotTop = transitionSnapshotTop
        finishTransition()
        transitionSnapshot = snapshot
        transitionSnapshotTop = currentSnapshotTop
        transitionDirection = direction
        transitionProgress = 0f
        updateItems()
        // At progress 0 the listener offsets the new rows by a full width, so they start fully off
        // to one side.
        viewTreeObserver.addOnPreDrawListener(transitionPreDrawListener)
        transitionAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 300
            addUpdateListener { animator ->
                transitionProgress = animator.animatedValue as Float
                invalidate()
            }
            addListener(object : AnimatorListenerAdapter() {
                // Runs only on natural completion, because finishTransition removes listeners
                // before cancelling.
                override fun onAnimationEnd(animation: Animator) {
                    finishTransition()
                }
            })
            start()
        }
    }

    fun enableReorder(delegate: ReorderDelegate) {
        val itemTouchHelper = ItemTouchHelper(ReorderHelperCallback(this, adapter, delegate))
        itemTouchHelper.attachToRecyclerView(this)
        adapter.setItemTouchHelper(itemTouchHelper)
    }

    override fun dispatchDraw(canvas: Canvas) {
        val snapshot = transitionSnapshot?.takeIf { !it.isRecycled }
        if (snapshot == null) {
            drawReorderSections(canvas)
            super.dispatchDraw(canvas)
            return
        }

        // New content slides in while the old content snapshot slides out
        val interpolatedProgress = TRANSITION_INTERPOLATOR.getInterpolation(transitionProgress)
        if (adapter.getReorderSections().isNotEmpty()) {
            canvas.save()
            canvas.translate(contentTranslation(1f - interpolatedProgress), 0f)
            drawReorderSections(canvas)
            canvas.restore()
        }
        super.dispatchDraw(canvas)
        canvas.save()
        canvas.translate(contentTranslation(-interpolatedProgress), 0f)
        // Painted after the rows, so the outgoing content sits on top of the incoming rows.
        canvas.drawBitmap(snapshot, 0f, transitionSnapshotTop.toFloat(), null)
        canvas.restore()
    }

    override fun onDetachedFromWindow() {
        finishTransition()
        super.onDetachedFromWindow()
    }

    /**
     * Returns null when there is no item or no color key, and transparent when the item disables
     * its selector; otherwise it returns the themed color at 12% alpha.
     */
    override fun getSelectorColor(position: Int): Int? {
        val item = adapter.getItem(position) ?: return null
        if (!item.enableSelector) return Color.TRANSPARENT
        val color = item.itemSelectorColorKey ?: return null
        return Theme.multAlpha(Theme.getColor(color), 0.12f)
    }

    private fun drawReorderSections(canvas: Canvas) {
        // Skipped whenever hasSections() is true.
        if (hasSections()) return

        val sections = adapter.getReorderSections()
        sections.forEach { section ->
            drawSectionBackground(
                canvas,
                section.firstPosition - 1,
                section.lastPosition,
                Theme.getColor(Theme.key_windowBackgroundWhite)
            )
        }
    }

    // Children below the tabs are shifted along with the transition, the tabs themselves stay in place
    private fun applyContentTransition() {
        // Matches the offset dispatchDraw gives the section backgrounds, so rows and backgrounds
        // move together.
        val qualityTranslation = contentTranslation(
            1f - TRANSITION_INTERPOLATOR.getInterpolation(transitionProgress))
        val tabsBottom = findTabsBottom() ?: transitionSnapshotTop
        children.forEach { child ->
            if (child.top < tabsBottom) {
                child.alpha = 1f
                child.translationX = 0f
            } else {
                child.alpha = 1f
                child.translationX = qualityTranslation
            }
        }
    }

    private fun findTabsBottom(): Int? {
        return children.firstOrNull { child -> child is TabsChooserView }?.bottom
    }

    private fun resetContentTransition() {
        children.forEach { child ->
            child.alpha = 1f
            child.translationX = 0f
        }
    }

    private fun contentTranslation(progress: Float): Float = progress * transitionDirection * width

    private fun finishTransition() {
        // Listeners are removed first so that cancelling does not call back into this method.
        transitionAnimator?.removeAllListeners()
        transitionAnimator?.cancel()
        transitionAnimator = null
        transitionProgress = 1f
        transitionSnapshot?.recycle()
        transitionSnapshot = null
        viewTreeObserver.removeOnPreDrawListener(transitionPreDrawListener)
        resetContentTransition()
        invalidate()
    }

    // Captures the content below the tabs so it can be animated out
    private fun createContentSnapshot(): Bitmap? {
        // Example: with height 800, tabs bottom 120 and lowest child bottom 900 clamped to 800,
        // the bitmap is 680 tall.
        val snapshotTop = (findTabsBottom() ?: 0).coerceIn(0, height)
        val snapshotBottom = children
            .maxOfOrNull { child -> child.bottom }
            ?.coerceIn(0, height) ?: 0
        transitionSnapshotTop = snapshotTop
        // Returns null for zero width, for an empty range or when allocation fails; the new rows
        // still slide in, but nothing slides out.
        if (width <= 0 || snapshotBottom <= snapshotTop) return null

        val bitmap = try {
            Bitmap.createBitmap(
                width,
                snapshotBottom - snapshotTop,
                Bitmap.Config.ARGB_8888
            )
        } catch (e: OutOfMemoryError) {
            return null
        }
        val canvas = Canvas(bitmap)
        // Shifts the drawing up so the region below the tabs lands at the bitmap's top;
        // super.dispatchDraw keeps this class's snapshot overlay out of the new snapshot.
        canvas.translate(0f, -snapshotTop.toFloat())
        drawReorderSections(canvas)
        super.dispatchDraw(canvas)
        return bitmap
    }

    private companion object {
        val TRANSITION_INTERPOLATOR = CubicBezierInterpolator.EASE_OUT_QUINT
    }
}
