/*
 * Describes an integer slider row that binds a value, its SlideIntChooseView options and an
 * optional change callback in one call. It then attaches, separately, an optional callback for
 * when sliding stops. The class is final, unlike the other items here. Any two slider items count
 * as the same entry.
 */
package com.dalsaLix.fork.recycler.item.base

import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.common.IdFabric
import com.dalsaLix.fork.recycler.SimpleRecyclerAdapter
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import org.telegram.messenger.Utilities
import org.telegram.ui.Cells.SlideIntChooseView
import org.telegram.ui.Components.ListView.AdapterWithDiffUtils.Item

class IntSliderItem(
    private val value: Int,
    private val options: SlideIntChooseView.Options,
    private val onChanged: Utilities.Callback<Int>? = null,
    private val onStopped: Utilities.Callback<Int>? = null,
) : SimpleItem(
    viewType = IdFabric.ViewTypes.SLIDE_INT_CHOOSE_CELL
) {
    /**
     * If the holder's view is not a SlideIntChooseView, neither the value nor the callbacks are
     * set.
     */
    override fun onBind(adapter: SimpleRecyclerAdapter, holder: RecyclerView.ViewHolder, position: Int, isLastItem: Boolean) {
        (holder.itemView as? SlideIntChooseView)?.apply {
            set(value, options, onChanged)
            setOnStoppedCallback(onStopped)
        }
    }

    override fun isSameItem(other: Item): Boolean {
        return other is IntSliderItem
    }

    /**
     * Value, options and callbacks are compared, so a change in any of them rebinds the slider.
     */
    override fun isSameContent(item: Item?): Boolean {
        return item is IntSliderItem &&
                this.value == item.value &&
                this.options == item.options &&
                this.onChanged == item.onChanged &&
                this.onStopped == item.onStopped
    }
}
