/*
 * Shows one message formatting type as a checkable row that can be reordered. The base item gets
 * canReorder set to true and a click action that passes the clicked view on only when it is a
 * SettingsTabConfigCell. onBind fills the cell and starts a drag from its reorder button.
 * isSameItem and isSameContent let list diffing match rows by itemType and mark a row as changed
 * when isChecked flips.
 */
package com.dalsaLix.fork.recycler.item

import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.common.IdFabric.ViewTypes
import com.dalsaLix.fork.enums.MessageFormattingType
import com.dalsaLix.fork.recycler.SimpleRecyclerAdapter
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.fork.ui.view.SettingsTabConfigCell
import com.dalsaLix.fork.utils.Callbacks.Callback1
import org.telegram.ui.Components.ListView.AdapterWithDiffUtils.Item

class FormattingItemConfigItem(
    val itemType: MessageFormattingType,
    private val isChecked: Boolean,
    private val onClickAction: Callback1<SettingsTabConfigCell>,
) : SimpleItem(
    ViewTypes.FORMATTING_ITEM_CONFIG,
    onClickAction = { v, _, _ ->
        (v as? SettingsTabConfigCell)?.let { onClickAction.invoke(it) }
    },
    canReorder = true
) {
    override fun onBind(adapter: SimpleRecyclerAdapter, holder: RecyclerView.ViewHolder, position: Int, isLastItem: Boolean) {
        (holder.itemView as? SettingsTabConfigCell)?.run {
            set(itemType.title, isChecked, adapter.isNeedDivider(position))
            // The drag starts as soon as the button is pressed. If the adapter has no
            // itemTouchHelper, the press does nothing. Returning false reports the touch as not
            // handled.
            setOnReorderButtonTouchListener { _, event ->
                if (event?.action == MotionEvent.ACTION_DOWN) {
                    adapter.itemTouchHelper?.startDrag(holder)
                }
                false
            }
        }
    }

    override fun isSameItem(item: Item): Boolean {
        return item is FormattingItemConfigItem && itemType == item.itemType
    }

    override fun isSameContent(item: Item): Boolean {
        // onClickAction and the divider are not compared, so a new callback alone does not mark
        // the row as changed.
        return item is FormattingItemConfigItem && itemType == item.itemType && isChecked == item.isChecked
    }
}
