/*
 * Describes a row with a circle icon, a title, an optional subtitle and an options action, bound
 * into the filter screen's link cell. A row click reaches the caller only while the item is
 * enabled. The options callback goes straight to the cell's bind, together with the divider flag
 * the adapter works out from the position. Any two such items count as the same entry, and
 * isSameContent then compares title and subtitle.
 */
package com.dalsaLix.fork.recycler.item.base

import android.view.View
import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.common.IdFabric
import com.dalsaLix.fork.recycler.SimpleRecyclerAdapter
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.fork.utils.Callbacks.Callback
import com.dalsaLix.fork.utils.Callbacks.Callback2
import org.telegram.ui.Components.ListView.AdapterWithDiffUtils.Item
import org.telegram.ui.FilterCreateActivity

open class CircleIconTextOptionsItem(
    @DrawableRes private val iconResId: Int,
    private val title: CharSequence,
    private val subtitle: CharSequence? = null,
    private val isEnabled: Boolean = true,
    private val onOptionsClickAction: Callback2<Any?, View>,
    private val onClickAction: Callback
) : SimpleItem(
    viewType = IdFabric.ViewTypes.CIRCLE_ICON_TEXT_OPTIONS,
    onClickAction = { _: View, _: Float?, _: Float? ->
        if (isEnabled) onClickAction.invoke()
    }
) {
    override fun onBind(adapter: SimpleRecyclerAdapter, holder: RecyclerView.ViewHolder, position: Int, isLastItem: Boolean) {
        (holder.itemView as? FilterCreateActivity.LinkCell)?.also {
            // Applied on every bind so a recycled cell does not keep the enabled state of the row
            // it showed before.
            it.isEnabled = isEnabled
            it.bind(
                iconResId,
                title,
                subtitle,
                onOptionsClickAction,
                adapter.isNeedDivider(position)
            )
        }
    }

    override fun isSameItem(other: Item): Boolean {
        return other is CircleIconTextOptionsItem
    }

    override fun isSameContent(item: Item?): Boolean {
        return item is CircleIconTextOptionsItem &&
                this.title == item.title &&
                this.subtitle == item.subtitle
    }
}
