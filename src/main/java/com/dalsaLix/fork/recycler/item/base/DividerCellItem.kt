/*
 * Fills the adapter's reusable FrameLayout with one of two separators: a ShadowSectionCell on a
 * clear background between sections, or a one-pixel LineView on the white row colour inside a
 * block. The container is emptied on every bind, since a recycled holder may still carry the other
 * kind.
 */
package com.dalsaLix.fork.recycler.item.base

import android.graphics.Canvas
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.common.IdFabric.ViewTypes
import com.dalsaLix.fork.recycler.SimpleRecyclerAdapter
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import org.telegram.messenger.AndroidUtilities
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Cells.ShadowSectionCell
import org.telegram.ui.Components.ListView.AdapterWithDiffUtils

/**
 * Gap that closes a block of rows: the grey shadow between sections. Not full width, it is the
 * thin line inside a block, indented like the rows' text.
 */
class DividerCellItem(
    private val fullWidth: Boolean = true
) : SimpleItem(
    viewType = ViewTypes.DIVIDER_CELL,
    enableSelector = false
) {
    override fun onBind(adapter: SimpleRecyclerAdapter, holder: RecyclerView.ViewHolder, position: Int, isLastItem: Boolean) {
        val container = holder.itemView as? FrameLayout ?: return
        container.removeAllViews()
        if (fullWidth) {
            // A recycled container may still be white from the line variant; 0 makes it
            // transparent again, so the shadow sits on the window colour.
            container.setBackgroundColor(0)
            container.addView(ShadowSectionCell(container.context))
        } else {
            container.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite))
            container.addView(LineView(container))
        }
    }

    /**
     * The width flag is part of identity, so switching kinds replaces the row rather than
     * rebinding it.
     */
    override fun isSameItem(other: AdapterWithDiffUtils.Item): Boolean = other is DividerCellItem && fullWidth == other.fullWidth

    /**
     * There is no other state, so equal identity means equal content.
     */
    override fun isSameContent(item: AdapterWithDiffUtils.Item): Boolean = isSameItem(item)

    private class LineView(parent: View) : View(parent.context) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // One pixel high and as wide as the parent allows.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), 1)
        }

        override fun onDraw(canvas: Canvas) {
            // The line starts 21dp from the left and runs to the right edge.
            val left = AndroidUtilities.dp(21f).toFloat()
            canvas.drawLine(left, 0f, width.toFloat(), 0f, Theme.dividerPaint)
        }
    }
}
