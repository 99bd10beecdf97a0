/*
 * Lets the user drag the nodes of a BaseNodeAdapter up and down and keeps the adapter's data in
 * step. getMovementFlags decides which rows may start a drag. onMove checks the target, reports
 * the pair to the delegate, swaps the two nodes in adapter.data and notifies the move. Positions
 * from the view holders count header rows, so every data lookup first subtracts headerLayoutCount.
 */
package com.dalsaLix.fork.recycler

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseNodeAdapter
import com.chad.library.adapter.base.entity.node.BaseNode
import com.dalsaLix.fork.recycler.item.common.BaseNodeReorderDelegate
import java.util.Collections

/**
 * Drags the nodes of a node adapter up and down, by long press where [isLongPressDragEnabled]
 * allows it, moves them in the adapter's data and tells the delegate each move.
 */
class BaseNodeReorderHelperCallback(
    private val recyclerView: RecyclerView,
    private val adapter: BaseNodeAdapter,
    private val delegate: BaseNodeReorderDelegate,
    private val isLongPressDragEnabled: (BaseNode) -> Boolean = { true }
) : ItemTouchHelper.Callback() {

    // Converts a holder position to a data index. With one header, position 3 reads data[2].
    private fun nodeAt(position: Int): BaseNode? = adapter.getItemOrNull(position - adapter.headerLayoutCount)

    override fun isLongPressDragEnabled(): Boolean = true

    override fun isItemViewSwipeEnabled(): Boolean = false

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val node = nodeAt(viewHolder.adapterPosition)
        // A row with no node, or one the filter rejects, gets no drag directions, so a long press
        // on it does nothing.
        if (node == null || !isLongPressDragEnabled(node)) return makeMovementFlags(0, 0)
        return makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)
    }

    override fun onMove(recyclerView: RecyclerView, source: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        val from = source.adapterPosition - adapter.headerLayoutCount
        val to = target.adapterPosition - adapter.headerLayoutCount
        val fromNode = adapter.getItemOrNull(from) ?: return false
        val toNode = adapter.getItemOrNull(to) ?: return false
        // The filter is checked on the target too, so a dragged node cannot take the place of a
        // node that is not draggable.
        if (!isLongPressDragEnabled(toNode)) return false
        // The delegate is called before the data changes, so it sees fromNode and toNode still at
        // their old places.
        delegate.onReorder(fromNode, toNode)
        Collections.swap(adapter.data, from, to)
        // notifyItemMoved takes the holder positions, which include the headers, unlike the data
        // indexes used for the swap.
        adapter.notifyItemMoved(source.adapterPosition, target.adapterPosition)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = Unit
}
