/*
 * Describes a TextInfoPrivacyCell row holding optional text and an optional shadow foreground. It
 * passes no click action, and its diff checks compare only the text and the shadow flag.
 */
package com.dalsaLix.fork.recycler.item.base

import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.common.IdFabric.ViewTypes
import com.dalsaLix.fork.recycler.SimpleRecyclerAdapter
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Cells.TextInfoPrivacyCell
import org.telegram.ui.Components.ListView.AdapterWithDiffUtils

open class TextInfoPrivacyCellItem(private val text: CharSequence?, private val drawShadow: Boolean = true) : SimpleItem(viewType = ViewTypes.TEXT_INFO_PRIVACY_CELL) {
    override fun onBind(
        adapter: SimpleRecyclerAdapter,
        holder: RecyclerView.ViewHolder,
        position: Int,
        isLastItem: Boolean
    ) {
        (holder.itemView as? TextInfoPrivacyCell)?.let {
            // With drawShadow, the bottom divider drawable is chosen when getNextViewType returns
            // -1 for this position, and the plain one otherwise. Without drawShadow, the
            // foreground is set to null, so a recycled cell loses its shadow.
            it.setForeground(if (drawShadow) Theme.getThemedDrawableByKey(it.context, if (adapter.getNextViewType(position) == -1) R.drawable.greydivider_bottom else R.drawable.greydivider, Theme.key_windowBackgroundGrayShadow) else null)
            it.setFixedSize(if (text == null) 12 else 0)
            it.setText(text)
        }
    }

    /**
     * Any two TextInfoPrivacyCellItems count as the same row, so only a change in text or
     * drawShadow marks it for rebinding.
     */
    override fun isSameItem(other: AdapterWithDiffUtils.Item): Boolean = other is TextInfoPrivacyCellItem

    override fun isSameContent(item: AdapterWithDiffUtils.Item): Boolean = item is TextInfoPrivacyCellItem && text == item.text && drawShadow == item.drawShadow
}
