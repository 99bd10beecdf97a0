/*
 * Describes a "create new" row bound into the filter screen's create-link cell with its text, its
 * enabled state and an adapter-chosen divider. Its click lambda ignores the view and the touch
 * coordinates and just runs the caller's callback.
 */
package com.dalsaLix.fork.recycler.item.base

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.common.IdFabric
import com.dalsaLix.fork.recycler.SimpleRecyclerAdapter
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.fork.utils.Callbacks.Callback
import org.telegram.ui.Components.ListView.AdapterWithDiffUtils.Item
import org.telegram.ui.FilterCreateActivity

open class CreateNewCellItem(
    private val text: String,
    private val isEnabled: Boolean = true,
    private val onClickAction: Callback
) : SimpleItem(
    viewType = IdFabric.ViewTypes.CREATE_NEW,
    onClickAction = { _: View, _: Float?, _: Float? ->
        onClickAction.invoke()
    }
) {
    override fun onBind(adapter: SimpleRecyclerAdapter, holder: RecyclerView.ViewHolder, position: Int, isLastItem: Boolean) {
        (holder.itemView as? FilterCreateActivity.CreateLinkCell)?.also {
            it.isEnabled = isEnabled
            it.setText(text)
            // The adapter decides from the position whether a divider is drawn below this row.
            it.setDivider(adapter.isNeedDivider(position))
        }
    }

    // Any two of these items count as one entry, so diffing falls to the content check below.
    override fun isSameItem(other: Item): Boolean {
        return other is CreateNewCellItem
    }

    // Text and enabled state are compared, so toggling isEnabled rebinds.
    override fun isSameContent(item: Item?): Boolean {
        return item is CreateNewCellItem &&
                this.text == item.text &&
                this.isEnabled == item.isEnabled
    }
}
