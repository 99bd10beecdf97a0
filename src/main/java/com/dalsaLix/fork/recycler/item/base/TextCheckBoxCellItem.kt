/*
 * Describes a TextCheckBoxCell row whose click flips the box on the view and then notifies the
 * caller. onBind restores the stored text and check state, and the diff checks compare those two
 * values.
 */
package com.dalsaLix.fork.recycler.item.base

import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.common.IdFabric.ViewTypes
import com.dalsaLix.fork.recycler.SimpleRecyclerAdapter
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.fork.utils.Callbacks.Callback1
import org.telegram.ui.Cells.TextCheckBoxCell
import org.telegram.ui.Components.ListView.AdapterWithDiffUtils

class TextCheckBoxCellItem(
    private val text: CharSequence,
    private val isChecked: Boolean,
    onClickAction: Callback1<TextCheckBoxCell>
) : SimpleItem(
    viewType = ViewTypes.TEXT_CHECK_BOX_CELL,
    onClickAction = { view, _, _ ->
        (view as? TextCheckBoxCell)?.let {
            // Toggling first means the callback reads the already flipped state from the cell.
            it.toggleCheckBox()
            onClickAction(it)
        }
    }
) {
    override fun onBind(
        adapter: SimpleRecyclerAdapter,
        holder: RecyclerView.ViewHolder,
        position: Int,
        isLastItem: Boolean
    ) {
        (holder.itemView as? TextCheckBoxCell)?.let {
            it.setTextAndCheck(text, isChecked, adapter.isNeedDivider(position))
        }
    }

    override fun isSameItem(other: AdapterWithDiffUtils.Item): Boolean = other is TextCheckBoxCellItem

    // Any two items of this class count as the same row, so only a change in text or isChecked
    // marks it for rebinding.
    override fun isSameContent(item: AdapterWithDiffUtils.Item): Boolean {
        if (item !is TextCheckBoxCellItem) return false
        return item.text == text && item.isChecked == isChecked
    }
}
