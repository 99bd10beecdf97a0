/*
 * Shows a set of floating action buttons in an AllDialogsTabFloatingActionButtonsCell and passes
 * the tapped cell to a callback. Diffing treats any two instances as one row and rebinds it when
 * the button set changes.
 */
package com.dalsaLix.fork.recycler.item

import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.common.IdFabric
import com.dalsaLix.fork.enums.FloatingActionButtonType
import com.dalsaLix.fork.recycler.SimpleRecyclerAdapter
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.fork.ui.view.AllDialogsTabFloatingActionButtonsCell
import com.dalsaLix.fork.utils.Callbacks
import org.telegram.ui.Components.ListView.AdapterWithDiffUtils

class FloatingActionButtonsItem(
    private val buttons: Set<FloatingActionButtonType>,
    private val onClickAction: Callbacks.Callback1<AllDialogsTabFloatingActionButtonsCell>
) : SimpleItem(
    viewType = IdFabric.ViewTypes.ALL_DIALOGS_TAB_FLOATING_ACTION_BUTTONS,
    onClickAction = { view, _, _ ->
        onClickAction.invoke(view as AllDialogsTabFloatingActionButtonsCell)
    }
) {
    override fun onBind(
        adapter: SimpleRecyclerAdapter,
        holder: RecyclerView.ViewHolder,
        position: Int,
        isLastItem: Boolean
    ) {
        (holder.itemView as? AllDialogsTabFloatingActionButtonsCell)?.setButtons(buttons)
    }

    override fun isSameItem(other: AdapterWithDiffUtils.Item): Boolean {
        return other is FloatingActionButtonsItem
    }

    override fun isSameContent(item: AdapterWithDiffUtils.Item?): Boolean {
        if (item is FloatingActionButtonsItem) {
            // Set equality ignores order, so the same buttons listed in another order count as
            // unchanged content.
            return buttons == item.buttons
        }
        return false
    }
}
