/*
 * Describes a TextCheckCell row with a switch, an optional value text and an optional lock. When
 * onCheckBoxToggleAction is given, the row splits into two tap zones chosen by the tap's x
 * position, and onBind draws a switch divider to match; without it, a tap anywhere on the row
 * toggles. A locked row never flips the switch itself and reports every tap through onClickAction
 * instead.
 */
package com.dalsaLix.fork.recycler.item.base

import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.common.IdFabric.ViewTypes
import com.dalsaLix.fork.recycler.SimpleRecyclerAdapter
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.fork.utils.Callbacks.Callback1
import org.telegram.messenger.R
import org.telegram.ui.Cells.TextCheckCell
import org.telegram.ui.Components.ListView.AdapterWithDiffUtils

open class TextCheckCellItem(
    private val isFeatureToggle: Boolean = false,
    private val text: CharSequence,
    private val value: CharSequence? = null,
    private val isChecked: Boolean,
    private val onCheckBoxToggleAction: Callback1<TextCheckCell>? = null,
    private val isLocked: Boolean = false,
    onClickAction: Callback1<TextCheckCell>
) : SimpleItem(
    viewType = ViewTypes.TEXT_CHECK_CELL,
    onClickAction = { view, x, _ ->
        (view as? TextCheckCell)?.let {
            // With a separate toggle action, a tap on the switch toggles it and a tap elsewhere is a click
            if (onCheckBoxToggleAction != null) {
                // Inside the switch, a locked row is not flipped and the tap is passed on as a
                // plain click. An unlocked row toggles first, so the toggle action sees the new
                // state.
                if (it.isInSwitch(x!!)) {
                    if (isLocked) {
                        onClickAction(it)
                    } else {
                        it.toggleCheckBox()
                        onCheckBoxToggleAction(it)
                    }
                } else {
                    onClickAction(it)
                }
            } else {
                // Without a separate toggle action, the whole row acts as the switch, and the
                // click callback runs after the toggle.
                if (!isLocked) it.toggleCheckBox()
                onClickAction(it)
            }
        }
    }
) {
    override fun onBind(
        adapter: SimpleRecyclerAdapter,
        holder: RecyclerView.ViewHolder,
        position: Int,
        isLastItem: Boolean
    ) {
        (holder.itemView as? TextCheckCell)?.let {
            it.setType(if (isFeatureToggle) 1 else 0)
            if (value != null) {
                it.setTextAndValueAndCheck(text, value, isChecked, true, adapter.isNeedDivider(position))
            } else {
                it.setTextAndCheck(text, isChecked, adapter.isNeedDivider(position))
            }
            it.setCheckBoxIcon(if (isLocked) R.drawable.permission_locked else 0)
            // The divider appears only when taps inside the switch reach the toggle action, which
            // is the unlocked case with a separate toggle action.
            it.setShouldDrawSwitchDivider(onCheckBoxToggleAction != null && !isLocked)
        }
    }

    // Two items are the same row only when their text characters are equal; toString makes styled
    // text compare by its characters alone.
    override fun isSameItem(other: AdapterWithDiffUtils.Item): Boolean = other is TextCheckCellItem && text.toString() == other.text.toString()

    override fun isSameContent(item: AdapterWithDiffUtils.Item): Boolean {
        if (item !is TextCheckCellItem) return false
        return isFeatureToggle == item.isFeatureToggle && text.toString() == item.text.toString() && value == item.value
                && isChecked == item.isChecked && isLocked == item.isLocked
    }
}
