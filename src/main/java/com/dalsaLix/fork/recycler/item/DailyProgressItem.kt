/*
 * Shows a current day out of a total in a DailyProgressView and rebinds it in place whenever
 * either number changes.
 */
package com.dalsaLix.fork.recycler.item

import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.common.IdFabric
import com.dalsaLix.fork.recycler.SimpleRecyclerAdapter
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.fork.ui.view.DailyProgressView
import org.telegram.ui.Components.ListView.AdapterWithDiffUtils

class DailyProgressItem(
    private val currentDay: Int,
    private val totalDays: Int
) : SimpleItem(
    viewType = IdFabric.ViewTypes.DAYS_PROGRESS
) {
    /**
     * Views of any other type are left untouched.
     */
    override fun onBind(
        adapter: SimpleRecyclerAdapter,
        holder: RecyclerView.ViewHolder,
        position: Int,
        isLastItem: Boolean
    ) {
        (holder.itemView as? DailyProgressView)?.setData(currentDay, totalDays)
    }

    /**
     * Any two instances count as the same row, so a new day count updates the existing row instead
     * of replacing it.
     */
    override fun isSameItem(other: AdapterWithDiffUtils.Item): Boolean = other is DailyProgressItem

    override fun isSameContent(item: AdapterWithDiffUtils.Item?): Boolean {
        if (item is DailyProgressItem) {
            return currentDay == item.currentDay && totalDays == item.totalDays
        }
        return false
    }
}
