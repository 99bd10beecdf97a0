package com.dalsaLix.fork.recycler.item.common

import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.fork.recycler.SimpleRecyclerAdapter
import com.dalsaLix.fork.utils.Callbacks
import org.telegram.ui.Components.ListView.AdapterWithDiffUtils

/**
 * Base item for lists bound through [SimpleRecyclerAdapter]
 * @param viewType - is identify different view types
 */
abstract class SimpleItem(
    viewType: Int,
    val itemSelectorColorKey: Int? = null,
    val onItemClickAction: Callbacks.Callback3? = null,
    val canReorder: Boolean = false,
    val enableSelector: Boolean = true,
) : AdapterWithDiffUtils.Item(viewType, false) {

    /**
     * Bind Item to view holder
     */
    abstract fun onBind(
        adapter: SimpleRecyclerAdapter,
        holder: RecyclerView.ViewHolder,
        position: Int,
        isLastItem: Boolean
    )
}
