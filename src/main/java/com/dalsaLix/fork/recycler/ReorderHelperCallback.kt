/*
 * Drives drag-to-reorder for a SimpleRecyclerAdapter. Long press is off, so a drag starts only
 * when code calls startDrag on the ItemTouchHelper. getMovementFlags lets only rows with
 * canReorder move, and onMove keeps each move inside the reorder section the row started in, tells
 * the delegate, then moves the row in the adapter. While a row is held it is drawn pressed, and
 * clearView releases it.
 */
package com.dalsaLix.fork.recycler

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.fork.recycler.item.common.ReorderDelegate
import org.telegram.ui.Components.RecyclerListView

/**
 * Drags a row that can be reordered within its reorder section and tells the delegate each
 * time it takes another row's place.
 */
class ReorderHelperCallback(
    private val listView: RecyclerListView,
    private val adapter: SimpleRecyclerAdapter,
    private val delegate: ReorderDelegate
) : ItemTouchHelper.Callback() {

    override fun isLongPressDragEnabled(): Boolean = false

    override fun isItemViewSwipeEnabled(): Boolean = false

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val item = adapter.getItem(viewHolder.adapterPosition)
        if (item == null || !item.canReorder) return makeMovementFlags(0, 0)
        return makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)
    }

    override fun onMove(recyclerView: RecyclerView, source: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        val from = source.adapterPosition
        val to = target.adapterPosition
        // Sections come from the adapter's last fill. A row outside every section cannot move, and
        // a target outside the source's section is refused, so the sections keep their shape
        // during a drag.
        val section = adapter.getReorderSections().firstOrNull { it.isInside(from) } ?: return false
        if (!section.isInside(to)) return false
        val fromItem = adapter.getItem(from) ?: return false
        val toItem = adapter.getItem(to) ?: return false
        if (!toItem.canReorder) return false
        // The delegate hears of the move before the adapter's list changes, so both items are
        // still at from and to.
        delegate.onReorder(fromItem, toItem)
        adapter.moveItem(from, to)
        return true
    }

    /**
     * Any non-idle state, here a drag, marks the held row pressed; clearView undoes this when the
     * drag ends.
     */
    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            viewHolder?.itemView?.isPressed = true
        }
        super.onSelectedChanged(viewHolder, actionState)
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = Unit

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        viewHolder.itemView.isPressed = false
    }
}
