/*
 * Builds a draggable row on FiltersSetupActivity.FilterCell, and subclasses supply the rest
 * because the class is abstract. A tap anywhere on the row calls onClickAction with no arguments.
 * The options callback is handed to the cell at bind time. Pressing the cell's reorder button
 * starts a drag through the adapter's itemTouchHelper.
 */
package com.dalsaLix.fork.recycler.item.base

import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.common.IdFabric
import com.dalsaLix.fork.recycler.SimpleRecyclerAdapter
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.fork.utils.Callbacks
import org.telegram.ui.Components.ListView.AdapterWithDiffUtils
import org.telegram.ui.FiltersSetupActivity

abstract class ReorderedTextOptionsItem(
    private val data: Any?,
    private val text: CharSequence,
    private val onOptionsClickAction: Callbacks.Callback2<Any?, View>,
    private val onClickAction: Callbacks.Callback
) : SimpleItem(IdFabric.ViewTypes.REORDERED_TEXT_OPTIONS, null, { v: View, x: Float?, y: Float? ->
    onClickAction.invoke()
}, true) {
    override fun onBind(adapter: SimpleRecyclerAdapter, holder: RecyclerView.ViewHolder, position: Int, isLastItem: Boolean) {
        holder.itemView.let {
            (it as? FiltersSetupActivity.FilterCell)?.let {
                it.bind(text, onOptionsClickAction, adapter.isNeedDivider(position))
                // The listener is replaced on each bind, which ties it to the holder now shown.
                // Only ACTION_DOWN starts a drag, nothing happens when the adapter has no helper,
                // and returning false leaves the event unconsumed.
                it.setOnReorderButtonTouchListener { _, event ->
                    if (event?.action == MotionEvent.ACTION_DOWN) {
                        adapter.itemTouchHelper?.startDrag(holder)
                    }
                    false
                }
            }
        }
    }

    override fun isSameItem(other: AdapterWithDiffUtils.Item): Boolean {
        return other is ReorderedTextOptionsItem
    }

    override fun isSameContent(item: AdapterWithDiffUtils.Item?): Boolean {
        // data is compared with equals, and onOptionsClickAction is not compared, so a new
        // callback by itself does not rebind the row.
        return item is ReorderedTextOptionsItem
                && text == item.text
                && data == item.data
    }
}
