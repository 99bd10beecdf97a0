package com.dalsaLix.fork.recycler.item.common

import android.view.View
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
    selectorColorKey: Int? = null,
    onClickAction: Callbacks.Callback3<View, Float?, Float?>? = null,
    val canReorder: Boolean = false,
    val enableSelector: Boolean = true,
) : AdapterWithDiffUtils.Item(viewType, false) {

    val itemSelectorColorKey: Int? = selectorColorKey
    val onItemClickAction: Callbacks.Callback3<View, Float?, Float?>? = onClickAction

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
