/*
 * Binds the chooser between gestures on one's own messages and on others'. Each bind sets the
 * selection and the callback on MessageOwnerChooserView. Picking a tab only calls the callback;
 * the bound state changes when the list is filled again with a new item.
 */
package com.dalsaLix.fork.recycler.item

import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.common.IdFabric.ViewTypes
import com.dalsaLix.fork.recycler.SimpleRecyclerAdapter
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.fork.ui.view.MessageOwnerChooserView
import com.dalsaLix.fork.utils.Callbacks
import org.telegram.ui.Components.ListView.AdapterWithDiffUtils

/**
 * Two tabs, gestures on one's own messages and on others'; a pick hands true for one's own.
 */
class MessageOwnerChooserItem(
    private val isOwnSelected: Boolean,
    private val onOwnSelect: Callbacks.Callback1<Boolean>
) : SimpleItem(viewType = ViewTypes.MESSAGE_OWNER_CHOOSER, enableSelector = false) {

    override fun onBind(adapter: SimpleRecyclerAdapter, holder: RecyclerView.ViewHolder, position: Int, isLastItem: Boolean) {
        (holder.itemView as? MessageOwnerChooserView)?.apply {
            setOwnSelected(isOwnSelected)
            setOwnSelectCallback(onOwnSelect)
        }
    }

    /**
     * Every instance matches every other, so a list holds at most one such row; a changed
     * isOwnSelected rebinds it in place.
     */
    override fun isSameItem(other: AdapterWithDiffUtils.Item): Boolean = other is MessageOwnerChooserItem

    override fun isSameContent(item: AdapterWithDiffUtils.Item): Boolean =
        item is MessageOwnerChooserItem && isOwnSelected == item.isOwnSelected
}
