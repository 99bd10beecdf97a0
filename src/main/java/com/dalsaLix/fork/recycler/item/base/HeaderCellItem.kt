/*
 * Describes a section header row that sets its text on a HeaderCell and sets its top and bottom
 * margins in dp only when they are given. Two binding entry points take the same steps. One
 * overrides SimpleItem's for SimpleRecyclerAdapter, and the other accepts an AdapterWithDiffUtils
 * and ignores the adapter and the position. Any two header items count as the same entry, and the
 * content check compares the text and both margins.
 */
package com.dalsaLix.fork.recycler.item.base

import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.common.IdFabric
import com.dalsaLix.fork.recycler.SimpleRecyclerAdapter
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import org.telegram.ui.Cells.HeaderCell
import org.telegram.ui.Components.ListView.AdapterWithDiffUtils
import org.telegram.ui.Components.ListView.AdapterWithDiffUtils.Item

open class HeaderCellItem(
    private val text: CharSequence,
    private val bottomMarginInDp: Int? = null,
    private val topMarginInDp: Int? = null,
) : SimpleItem(
    viewType = IdFabric.ViewTypes.HEADER_CELL
) {
    override fun onBind(adapter: SimpleRecyclerAdapter, holder: RecyclerView.ViewHolder, position: Int, isLastItem: Boolean) {
        (holder.itemView as? HeaderCell)?.apply {
            setText(text)
            // A null margin skips the call and leaves whatever margin the cell already has, which
            // for a recycled cell may come from an earlier row.
            bottomMarginInDp?.also {
                setBottomMargin(it)
            }
            topMarginInDp?.also {
                setTopMargin(it)
            }
        }
    }

    fun onBind(adapter: AdapterWithDiffUtils, holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as? HeaderCell)?.apply {
            setText(text)
            bottomMarginInDp?.also {
                setBottomMargin(it)
            }
            topMarginInDp?.also {
                setTopMargin(it)
            }
        }
    }

    override fun isSameItem(other: Item): Boolean {
        return other is HeaderCellItem
    }

    override fun isSameContent(item: Item?): Boolean {
        return item is HeaderCellItem &&
                this.text == item.text &&
                this.bottomMarginInDp == item.bottomMarginInDp &&
                this.topMarginInDp == item.topMarginInDp
    }
}
