/*
 * Builds a settings row on NotificationsCheckCell. The lambda given to SimpleItem routes each tap.
 * When a toggle callback exists, a tap in the switch flips the box and calls that callback, and
 * any other tap calls onClickAction. Without a toggle callback, every tap flips the box and then
 * calls onClickAction. onBind copies the stored text, value and check state into the cell, and the
 * two comparison methods feed the diffing adapter.
 */
package com.dalsaLix.fork.recycler.item.base

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.common.IdFabric
import com.dalsaLix.fork.recycler.SimpleRecyclerAdapter
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.fork.utils.Callbacks
import org.telegram.ui.Cells.NotificationsCheckCell
import org.telegram.ui.Components.ListView.AdapterWithDiffUtils

open class NotificationsCheckCellItem(
    private val text: String,
    private val value: CharSequence,
    private val isChecked: Boolean,
    private val onCheckBoxToggleAction: Callbacks.Callback1<NotificationsCheckCell>?,
    private val onClickAction: Callbacks.Callback1<NotificationsCheckCell>
) : SimpleItem(IdFabric.ViewTypes.NOTIFICATIONS_CHECK_CELL, null, { v: View, x: Float?, y: Float? ->
    val c = v as? NotificationsCheckCell

    if (c != null) {
        if (onCheckBoxToggleAction != null) {
            // x is force-unwrapped, so the caller must pass the tap's x coordinate whenever a
            // toggle callback is set.
            if (c.isInSwitch(x!!)) {
                c.toggleCheckBox()
                onCheckBoxToggleAction.invoke(c)
            } else {
                onClickAction.invoke(c)
            }
        } else {
            c.toggleCheckBox()
            onClickAction.invoke(c)
        }
    }
}) {
    override fun onBind(adapter: SimpleRecyclerAdapter, holder: RecyclerView.ViewHolder, position: Int, isLastItem: Boolean) {
        val c = holder.itemView as? NotificationsCheckCell

        c?.let {
            c.setTextAndValueAndCheck(text, value, isChecked, adapter.isNeedDivider(position))
            // Line drawing is on exactly when a toggle callback exists, which is the same
            // condition that splits taps in the click handler.
            c.setDrawLine(onCheckBoxToggleAction != null)
        }
    }

    override fun isSameItem(other: AdapterWithDiffUtils.Item): Boolean {
        // Any two instances count as the same row, so only isSameContent decides whether the row
        // rebinds.
        return other is NotificationsCheckCellItem
    }

    override fun isSameContent(item: AdapterWithDiffUtils.Item?): Boolean {
        return item is NotificationsCheckCellItem
                && text == item.text
                && value == item.value
                && isChecked == item.isChecked
    }
}
