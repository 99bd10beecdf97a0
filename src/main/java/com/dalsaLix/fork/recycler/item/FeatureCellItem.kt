/*
 * Binds an icon, title and description into a FeatureCell and can make part of the description
 * clickable. Two onBind versions with identical bodies let the item be bound either through
 * SimpleRecyclerAdapter or through an AdapterWithDiffUtils. Diffing keys rows by icon and compares
 * the displayed text to decide on rebinding.
 */
package com.dalsaLix.fork.recycler.item

import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.common.IdFabric
import com.dalsaLix.fork.recycler.SimpleRecyclerAdapter
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.ui.common.FeatureCell
import org.telegram.ui.Components.ListView.AdapterWithDiffUtils

class FeatureCellItem(
    private val iconResId: Int,
    private val title: CharSequence,
    private val description: CharSequence,
    private val clickableSubstring: String? = null,
    private val onSubstringClick: (() -> Unit)? = null
) : SimpleItem(
    viewType = IdFabric.ViewTypes.FEATURE_CELL,
    enableSelector = false
) {
    override fun onBind(
        adapter: SimpleRecyclerAdapter,
        holder: RecyclerView.ViewHolder,
        position: Int,
        isLastItem: Boolean
    ) {
        (holder.itemView as? FeatureCell)?.let { cell ->
            cell.setData(iconResId, title, description)
            // The clickable part is set only when a substring is given.
            if (clickableSubstring != null) {
                cell.setDescriptionClickableSubstring(clickableSubstring, onSubstringClick)
            }
        }
    }

    /**
     * Overload for adapters typed as AdapterWithDiffUtils; it is not an override, so callers must
     * invoke it explicitly.
     */
    fun onBind(adapter: AdapterWithDiffUtils, holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as? FeatureCell)?.let { cell ->
            cell.setData(iconResId, title, description)
            if (clickableSubstring != null) {
                cell.setDescriptionClickableSubstring(clickableSubstring, onSubstringClick)
            }
        }
    }

    /**
     * Identity rests on the icon alone, so two features with the same icon are treated as one row.
     */
    override fun isSameItem(other: AdapterWithDiffUtils.Item): Boolean =
        other is FeatureCellItem && iconResId == other.iconResId

    /**
     * The click callback is not compared, so replacing only the callback does not count as a
     * content change.
     */
    override fun isSameContent(item: AdapterWithDiffUtils.Item?): Boolean {
        if (item is FeatureCellItem) {
            return iconResId == item.iconResId
                    && title == item.title
                    && description == item.description
                    && clickableSubstring == item.clickableSubstring
        }
        return false
    }
}
