/*
 * Binds the chooser between the message menu and the photo viewer menu, pushing the selection and
 * the callback into ContextMenusChooserView on each bind. A new selection reaches the view only
 * through a new item from the next fill.
 */
package com.dalsaLix.fork.recycler.item

import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.common.IdFabric.ViewTypes
import com.dalsaLix.fork.recycler.SimpleRecyclerAdapter
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.fork.ui.view.ContextMenusChooserView
import com.dalsaLix.fork.utils.Callbacks
import org.telegram.ui.Components.ListView.AdapterWithDiffUtils

/**
 * Two tabs, the message menu and the photo viewer menu; a pick hands true for the message menu.
 */
class ContextMenusChooserItem(
    private val isMessagesSelected: Boolean,
    private val onMessagesSelect: Callbacks.Callback1<Boolean>
) : SimpleItem(viewType = ViewTypes.CONTEXT_MENUS_CHOOSER, enableSelector = false) {

    override fun onBind(adapter: SimpleRecyclerAdapter, holder: RecyclerView.ViewHolder, position: Int, isLastItem: Boolean) {
        (holder.itemView as? ContextMenusChooserView)?.apply {
            setMessagesSelected(isMessagesSelected)
            // Set on every bind, so a recycled view always calls this item's callback.
            setMessagesSelectCallback(onMessagesSelect)
        }
    }

    /**
     * Any two chooser rows count as the same row, so a list holds one at most; a changed selection
     * then rebinds it in place.
     */
    override fun isSameItem(other: AdapterWithDiffUtils.Item): Boolean = other is ContextMenusChooserItem

    override fun isSameContent(item: AdapterWithDiffUtils.Item): Boolean =
        item is ContextMenusChooserItem && isMessagesSelected == item.isMessagesSelected
}
