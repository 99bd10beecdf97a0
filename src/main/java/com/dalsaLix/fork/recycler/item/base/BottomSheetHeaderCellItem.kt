/*
 * Describes the header row of a bottom sheet list. When the adapter binds a row of the
 * bottom-sheet-header view type, the item hands its icon, title, subtitle and close callback to
 * the sheet's header view. It then restyles that view's close button with a fixed icon, a themed
 * gray tint and a circular ripple. The item registers no row click, so the close callback is the
 * only action it carries.
 */
package com.dalsaLix.fork.recycler.item.base

import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.common.IdFabric
import com.dalsaLix.fork.extensions.toThemedColor
import com.dalsaLix.fork.recycler.SimpleRecyclerAdapter
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.fork.utils.Callbacks.Callback
import com.dalsaLix.utils.extentions.common.setCircleRippleBackground
import com.dalsaLix.utils.extentions.common.setTint
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.ListView.AdapterWithDiffUtils.Item
import org.telegram.ui.FilterCreateActivity

open class BottomSheetHeaderCellItem(
    @DrawableRes private val iconResId: Int,
    private val title: CharSequence,
    private val subtitle: CharSequence,
    private val onCloseClickAction: Callback
) : SimpleItem(
    viewType = IdFabric.ViewTypes.BOTTOM_SHEET_HEADER
) {
    override fun onBind(adapter: SimpleRecyclerAdapter, holder: RecyclerView.ViewHolder, position: Int, isLastItem: Boolean) {
        (holder.itemView as? FilterCreateActivity.FilterInvitesBottomSheet.HeaderView)?.also {
            it.bind(iconResId, title, subtitle, onCloseClickAction)
            // Runs after bind, so the icon, tint and ripple set here are the last ones applied to
            // the close button on each bind, including for a recycled view.
            it.closeImageView.run {
                setImageResource(R.drawable.fork_ic_bottom_sheet_close)
                setTint(Theme.key_dialogTextGray4.toThemedColor())
                setCircleRippleBackground()
            }
        }
    }

    /**
     * Any two header items count as the same entry, so isSameContent decides whether the row is
     * redrawn.
     */
    override fun isSameItem(other: Item): Boolean {
        return other is BottomSheetHeaderCellItem
    }

    override fun isSameContent(item: Item?): Boolean {
        return item is BottomSheetHeaderCellItem &&
                this.iconResId == item.iconResId &&
                this.title == item.title &&
                this.subtitle == item.subtitle
    }
}
