/*
 * Describes a TextCheckCell2 row that carries a checkbox plus a collapse arrow showing a
 * selected/total count. A click on the row goes to onClickAction, while the lambda given to
 * setCollapseArrow flips the checkbox and then calls onCheckBoxToggleAction. onBind sets the text
 * and check state first, then the switch colors, and only then the locked styling, so a lock
 * overrides the checked or unchecked palette. isSameContent compares every displayed value, so a
 * change in any of them triggers a rebind.
 */
package com.dalsaLix.fork.recycler.item.base

import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.common.IdFabric.ViewTypes
import com.dalsaLix.fork.recycler.SimpleRecyclerAdapter
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.fork.utils.Callbacks.Callback1
import java.util.Locale
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Cells.TextCheckCell2
import org.telegram.ui.Components.ListView.AdapterWithDiffUtils

open class TextCheckCell2Item(
    private val text: CharSequence,
    private val isChecked: Boolean,
    private val isExpanded: Boolean,
    private val selectedCount: Int,
    private val totalCount: Int,
    private val isLocked: Boolean = false,
    private val onCheckBoxToggleAction: Callback1<TextCheckCell2>,
    onClickAction: Callback1<TextCheckCell2>
) : SimpleItem(
    viewType = ViewTypes.TEXT_CHECK_CELL_2,
    onClickAction = { view, _, _ -> onClickAction(view as TextCheckCell2) }
) {
    override fun onBind(
        adapter: SimpleRecyclerAdapter,
        holder: RecyclerView.ViewHolder,
        position: Int,
        isLastItem: Boolean
    ) {
        (holder.itemView as? TextCheckCell2)?.let { cell ->
            cell.setTextAndCheck(text.toString(), isChecked, adapter.isNeedDivider(position))
            // The count is formatted with Locale.US so the digits stay ASCII whatever the device
            // locale; for example, selectedCount 3 and totalCount 10 give "3/10". The flag passed
            // is the inverse of isExpanded.
            cell.setCollapseArrow(
                String.format(Locale.US, "%d/%d", selectedCount, totalCount),
                !isExpanded,
            ) {
                // Toggling before the callback lets onCheckBoxToggleAction read the new state from
                // the cell.
                cell.toggleCheckBox()
                onCheckBoxToggleAction(cell)
            }
            // Reads the cell's state after setTextAndCheck has run, then picks the checked track
            // color and icon type for a checked switch.
            if (cell.isChecked) {
                cell.checkBox.setDrawIconType(1)
                cell.checkBox.setColors(
                    Theme.key_switchTrack,
                    Theme.key_switch2TrackChecked,
                    Theme.key_windowBackgroundWhite,
                    Theme.key_windowBackgroundWhite
                )
            } else {
                cell.checkBox.setColors(
                    Theme.key_switchTrack,
                    Theme.key_switchTrackChecked,
                    Theme.key_windowBackgroundWhite,
                    Theme.key_windowBackgroundWhite
                )
                cell.checkBox.setDrawIconType(0)
            }
            // Runs after the colors above, so a locked row replaces them with the red fill on both
            // tracks. The unlocked path passes zero for the icon, so a recycled cell does not keep
            // the lock icon.
            if (isLocked) {
                cell.setIcon(R.drawable.permission_locked)
                cell.checkBox.setColors(
                    Theme.key_fill_RedNormal,
                    Theme.key_fill_RedNormal,
                    Theme.key_windowBackgroundWhite,
                    Theme.key_windowBackgroundWhite
                )
                cell.invalidate()
            } else {
                cell.setIcon(0)
                cell.invalidate()
            }
        }
    }

    override fun isSameItem(other: AdapterWithDiffUtils.Item): Boolean = other is TextCheckCell2Item

    override fun isSameContent(item: AdapterWithDiffUtils.Item): Boolean {
        if (item !is TextCheckCell2Item) return false
        return text == item.text && isChecked == item.isChecked && isExpanded == item.isExpanded
                && selectedCount == item.selectedCount && totalCount == item.totalCount && isLocked == item.isLocked
    }
}
