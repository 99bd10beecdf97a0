/*
 * Builds a check-cell row with an icon and a caller-supplied key that gives the row its identity.
 * When a toggle callback exists, a tap inside the switch flips the box and calls that callback,
 * and other taps go straight to onClickAction. When no toggle callback exists, every tap flips the
 * box first and then calls onClickAction. onBind fills the cell from the stored fields, and the
 * key drives the diff.
 */
package com.dalsaLix.fork.recycler.item.base

import android.view.View
import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.common.IdFabric
import com.dalsaLix.fork.recycler.SimpleRecyclerAdapter
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.fork.utils.Callbacks
import org.telegram.ui.Cells.NotificationsCheckCell
import org.telegram.ui.Components.ListView.AdapterWithDiffUtils

open class NotificationsCheckCellWithIconItem(
    private val key: Any,
    private val text: CharSequence,
    private val value: CharSequence,
    @DrawableRes private val iconResId: Int,
    private val isChecked: Boolean,
    private val onCheckBoxToggleAction: Callbacks.Callback1<NotificationsCheckCell>?,
    private val onClickAction: Callbacks.Callback1<NotificationsCheckCell>
) : SimpleItem(IdFabric.ViewTypes.NOTIFICATIONS_CHECK_CELL_WITH_ICON, null, { v: View, x: Float?, y: Float? ->
    val c = v as? NotificationsCheckCell

    if (c != null) {
        if (onCheckBoxToggleAction != null) {
            // x is force-unwrapped, so the tap coordinate must be supplied whenever
            // onCheckBoxToggleAction is set.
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
            // The icon resource and check state are passed along with fixed 0 and false arguments,
            // and the divider follows the adapter's answer for this position.
            c.setTextAndValueAndIconAndCheck(text, value, iconResId, isChecked, 0, false, adapter.isNeedDivider(position))
            c.setDrawLine(onCheckBoxToggleAction != null)
        }
    }

    // Rows match by key through equals. Two items with key 7 but different text are one row whose
    // content changed, while keys 7 and 8 are different rows.
    override fun isSameItem(other: AdapterWithDiffUtils.Item): Boolean {
        return other is NotificationsCheckCellWithIconItem
                && key == other.key
    }

    override fun isSameContent(item: AdapterWithDiffUtils.Item?): Boolean {
        return item is NotificationsCheckCellWithIconItem
                && key == item.key
                && text == item.text
                && value == item.value
                && iconResId == item.iconResId
                && isChecked == item.isChecked
    }
}
