/*
 * Binds one dialogs sorting tab into a DialogsSortingTabCell and splits taps by where they land. A
 * tap inside the cell's buttons area runs one callback. Any other tap toggles the checkbox and
 * then hands the cell to a second callback.
 */
package com.dalsaLix.fork.recycler.item

import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.common.IdFabric
import com.dalsaLix.fork.enums.DialogsSortingTabType
import com.dalsaLix.fork.enums.FloatingActionButtonType
import com.dalsaLix.fork.recycler.SimpleRecyclerAdapter
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.fork.ui.view.DialogsSortingTabCell
import com.dalsaLix.fork.utils.Callbacks

class DialogsSortingTabItem(
    val tab: DialogsSortingTabType,
    private val isEnabled: Boolean,
    private val buttons: Set<FloatingActionButtonType>,
    private val onButtonsClickAction: Callbacks.Callback,
    private val onClickAction: Callbacks.Callback1<DialogsSortingTabCell>
) : SimpleItem(
    viewType = IdFabric.ViewTypes.DIALOGS_SORTING_TAB,
    onClickAction = { view, x, _ ->
        (view as? DialogsSortingTabCell)?.let { cell ->
            if (cell.isInButtons(x!!)) {
                onButtonsClickAction.invoke()
            } else {
                // The checkbox is toggled before the callback runs, so the callback sees the new
                // checkbox state.
                cell.toggleCheckBox()
                onClickAction.invoke(cell)
            }
        }
    },
    enableSelector = true
) {
    // The divider follows the adapter's isNeedDivider for this position.
    override fun onBind(
        adapter: SimpleRecyclerAdapter,
        holder: RecyclerView.ViewHolder,
        position: Int,
        isLastItem: Boolean
    ) {
        (holder.itemView as? DialogsSortingTabCell)?.setTab(
            tab,
            isEnabled,
            buttons,
            adapter.isNeedDivider(position))
    }
}
