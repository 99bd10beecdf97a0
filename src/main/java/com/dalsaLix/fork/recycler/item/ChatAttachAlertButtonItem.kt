/*
 * Row for one attach-menu button with a switch. A tap on the TextCheckCell flips the switch on
 * screen and fires a callback that carries no value, so the owner keeps the real state and passes
 * it back as isSelected on the next fill.
 */
package com.dalsaLix.fork.recycler.item

import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.common.IdFabric.ViewTypes
import com.dalsaLix.fork.enums.ChatAttachAlertButtonType
import com.dalsaLix.fork.recycler.SimpleRecyclerAdapter
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.fork.utils.Callbacks
import org.telegram.ui.Cells.TextCheckCell
import org.telegram.ui.Components.ListView.AdapterWithDiffUtils

/**
 * A button of the attach menu with a switch that shows or hides it; a tap flips the switch and
 * reports the change.
 */
class ChatAttachAlertButtonItem(
    private val buttonType: ChatAttachAlertButtonType,
    private val isSelected: Boolean,
    private val onCheckChanged: Callbacks.Callback
) : SimpleItem(
    viewType = ViewTypes.CHAT_ATTACH_ALERT_BUTTON,
    onClickAction = { view, _, _ ->
        (view as? TextCheckCell)?.let {
            // The view is flipped first, so the switch responds at once, before the list is
            // rebuilt.
            it.toggleCheckBox()
            onCheckChanged.invoke()
        }
    }
) {
    // The divider depends on the next row, through the adapter's isNeedDivider.
    override fun onBind(adapter: SimpleRecyclerAdapter, holder: RecyclerView.ViewHolder, position: Int, isLastItem: Boolean) {
        (holder.itemView as? TextCheckCell)?.setTextAndCheck(buttonType.title, isSelected, adapter.isNeedDivider(position))
    }

    // Rows match by button type, so a refill with a new isSelected updates the existing row
    // instead of replacing it.
    override fun isSameItem(other: AdapterWithDiffUtils.Item): Boolean =
        other is ChatAttachAlertButtonItem && buttonType == other.buttonType

    override fun isSameContent(item: AdapterWithDiffUtils.Item): Boolean =
        item is ChatAttachAlertButtonItem && buttonType == item.buttonType && isSelected == item.isSelected
}
