/*
 * Describes a hint header row that shows a raw-resource animation with its size and four margins,
 * plus optional text. It passes all of them to the filters setup screen's HintInnerCell in one
 * bind call. The margins default to zero and the text to null. Any two hint header items count as
 * the same entry, and the content check then compares the animation resource and the text.
 */
package com.dalsaLix.fork.recycler.item.base

import androidx.annotation.Dimension
import androidx.annotation.RawRes
import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.common.IdFabric
import com.dalsaLix.fork.recycler.SimpleRecyclerAdapter
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import org.telegram.ui.Components.ListView.AdapterWithDiffUtils.Item
import org.telegram.ui.FiltersSetupActivity

open class HintHeaderCellItem(
    @RawRes private val animationResId: Int,
    @Dimension private val animationSize: Int,
    @Dimension private val animationLeftMargin: Int = 0,
    @Dimension private val animationTopMargin: Int = 0,
    @Dimension private val animationRightMargin: Int = 0,
    @Dimension private val animationBottomMargin: Int = 0,
    private val text: CharSequence? = null,
) : SimpleItem(
    viewType = IdFabric.ViewTypes.HINT_HEADER
) {
    override fun onBind(adapter: SimpleRecyclerAdapter, holder: RecyclerView.ViewHolder, position: Int, isLastItem: Boolean) {
        (holder.itemView as? FiltersSetupActivity.HintInnerCell)?.apply {
            // If the holder's view is not a HintInnerCell, the as? cast yields null and nothing is
            // bound.
            bind(
                animationResId,
                animationSize,
                animationLeftMargin,
                animationTopMargin,
                animationRightMargin,
                animationBottomMargin,
                text
            )
        }
    }

    override fun isSameItem(other: Item): Boolean {
        return other is HintHeaderCellItem
    }

    override fun isSameContent(item: Item?): Boolean {
        return item is HintHeaderCellItem &&
                this.animationResId == item.animationResId &&
                this.text == item.text
    }
}
