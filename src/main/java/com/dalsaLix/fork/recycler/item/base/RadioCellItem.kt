/*
 * Builds a radio-button row on RadioCell that can be locked. A tap on a locked row shakes the cell
 * and calls onLockedAction if one was given. A tap on an unlocked row hands the cell to
 * onClickAction. Binding follows the same rule: a locked row never shows as checked and gets a
 * lock drawable as its radio icon.
 */
package com.dalsaLix.fork.recycler.item.base

import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.common.IdFabric
import com.dalsaLix.fork.recycler.SimpleRecyclerAdapter
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.utils.extentions.common.shake
import org.telegram.messenger.R
import org.telegram.ui.Cells.RadioCell
import org.telegram.ui.Components.ListView.AdapterWithDiffUtils

open class RadioCellItem(
    private val text: String,
    private val isChecked: Boolean,
    private val isLocked: Boolean = false,
    private val onLockedAction: Callbacks.Callback? = null,
    private val onClickAction: Callbacks.Callback1<RadioCell>
) : SimpleItem(IdFabric.ViewTypes.RADIO_CELL, null, { v: View, x: Float?, y: Float? ->
    val c = v as? RadioCell

    if (c != null) {
        if (isLocked) {
            c.shake()
            onLockedAction?.invoke()
        } else {
            onClickAction.invoke(c)
        }
    }
}) {
    override fun onBind(adapter: SimpleRecyclerAdapter, holder: RecyclerView.ViewHolder, position: Int, isLastItem: Boolean) {
        val c = holder.itemView as? RadioCell

        c?.let {
            // With isChecked true and isLocked true, the row renders unchecked, so the lock hides
            // the selection.
            c.setText(text, !isLocked && isChecked, adapter.isNeedDivider(position))
            // The icon is set in both cases, so a recycled cell that showed the lock receives null
            // instead.
            c.setRadioIcon(if (isLocked) ContextCompat.getDrawable(c.context, R.drawable.mini_switch_lock) else null)
        }
    }

    override fun isSameItem(other: AdapterWithDiffUtils.Item): Boolean {
        // Every RadioCellItem matches every other one, so isSameContent alone decides whether the
        // row rebinds.
        return other is RadioCellItem
    }

    override fun isSameContent(item: AdapterWithDiffUtils.Item?): Boolean {
        return item is RadioCellItem
                && text == item.text
                && isChecked == item.isChecked
                && isLocked == item.isLocked
    }
}
