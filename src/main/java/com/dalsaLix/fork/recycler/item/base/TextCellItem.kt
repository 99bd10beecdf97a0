/*
 * Describes one TextCell row for a SimpleRecyclerAdapter list. The constructor fixes the text,
 * color keys and optional icons, onBind pushes them into the recycled TextCell, and the two diff
 * checks decide whether the row is reused and rebound. The typed click callback is wrapped into
 * SimpleItem's three-argument form, which passes on only the view.
 */
package com.dalsaLix.fork.recycler.item.base

import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.common.IdFabric.ViewTypes
import com.dalsaLix.fork.recycler.SimpleRecyclerAdapter
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.fork.utils.Callbacks.Callback1
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Cells.TextCell
import org.telegram.ui.Components.ListView.AdapterWithDiffUtils

open class TextCellItem(
    private val text: CharSequence,
    private val textColorKey: Int = Theme.key_windowBackgroundWhiteBlackText,
    private val iconColorKey: Int = Theme.key_windowBackgroundWhiteGrayIcon,
    selectorColorKey: Int? = null,
    private val textIconResId: Int = 0,
    private val iconResId: Int = 0,
    onClickAction: Callback1<TextCell>
) : SimpleItem(
    viewType = ViewTypes.TEXT_CELL,
    selectorColorKey = selectorColorKey,
    onClickAction = { view, _, _ -> onClickAction(view as TextCell) }
) {
    override fun onBind(
        adapter: SimpleRecyclerAdapter,
        holder: RecyclerView.ViewHolder,
        position: Int,
        isLastItem: Boolean
    ) {
        (holder.itemView as? TextCell)?.let { cell ->
            val divider = adapter.isNeedDivider(position)
            // A zero iconResId means no leading icon, so the plain setText overload is used
            // instead of setTextAndIcon.
            if (iconResId != 0) {
                cell.setTextAndIcon(text, iconResId, divider)
            } else {
                cell.setText(text, divider)
            }
            // Called on every bind, with zero as well, so each bind applies this item's value
            // instead of relying on whatever the recycled cell held before.
            cell.textView.setRightDrawable(textIconResId)
            cell.setColors(iconColorKey, textColorKey)
        }
    }

    override fun isSameItem(other: AdapterWithDiffUtils.Item): Boolean = other is TextCellItem

    // Any two TextCellItems count as the same row, so only a change in text or either icon id
    // marks it for rebinding.
    override fun isSameContent(item: AdapterWithDiffUtils.Item): Boolean =
        item is TextCellItem && text == item.text && textIconResId == item.textIconResId && iconResId == item.iconResId
}
