/*
 * Describes a checkbox row whose click handling and binding both work on the platform
 * CheckBoxCell. The click lambda given to SimpleItem toggles the cell unless the item is locked,
 * then passes the cell to the caller's callback. onBind styles the round checkbox, dims locked
 * rows, and sets the text, checked state and divider. isChecked is fixed for each item, so binding
 * the same item again shows its stored value, not the toggled one.
 */
package com.dalsaLix.fork.recycler.item.base

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.common.IdFabric
import com.dalsaLix.fork.recycler.SimpleRecyclerAdapter
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.fork.utils.Callbacks.Callback1
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Cells.CheckBoxCell
import org.telegram.ui.Components.ListView.AdapterWithDiffUtils.Item

open class CheckBoxCellItem(
    private val text: CharSequence,
    private val isChecked: Boolean,
    private val isLocked: Boolean = false,
    private val onClickAction: Callback1<CheckBoxCell>,
) : SimpleItem(
    viewType = IdFabric.ViewTypes.CHECK_BOX_CELL,
    onClickAction = { it: View, _: Float?, _: Float? ->
        (it as? CheckBoxCell)?.apply {
            // a locked cell keeps its state but still reports the click
            if (!isLocked) {
                this.toggleCheckBox()
            }
            // The callback gets the cell after any toggle, so it can read the new checked state
            // from the cell.
            onClickAction.invoke(this)
        }
    }
) {
    companion object {
        private const val ROUND_SIZE_IN_DP: Int = 14
    }

    override fun onBind(adapter: SimpleRecyclerAdapter, holder: RecyclerView.ViewHolder, position: Int, isLastItem: Boolean) {
        (holder.itemView as? CheckBoxCell)?.apply {
            checkBoxRound.setDrawBackgroundAsArc(ROUND_SIZE_IN_DP)
            checkBoxRound.setColor(Theme.key_switch2TrackChecked, Theme.key_radioBackground, Theme.key_checkboxCheck)

            alpha = if (isLocked) .5f else 1f
            setText(text, "", isChecked, adapter.isNeedDivider(position), isLastItem)
        }
    }

    override fun isSameItem(other: Item): Boolean {
        return other is CheckBoxCellItem
    }

    override fun isSameContent(item: Item?): Boolean {
        return item is CheckBoxCellItem &&
                this.text == item.text &&
                this.isChecked == item.isChecked &&
                this.isLocked == item.isLocked
    }
}
