/*
 * Binds an icon, text and optional tint and spacing values into an IconSectionView on a themed
 * white background. onBind packs all six constructor values into one IconSectionView.Data. Tint
 * and padding values that were not given pass through as null. For list diffing, identity rests on
 * the icon resource alone and content rests on every field. Changing the text under the same icon
 * therefore updates the matching row instead of replacing it.
 */
package com.dalsaLix.fork.recycler.item

import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.common.IdFabric.ViewTypes
import com.dalsaLix.fork.extensions.toThemedColor
import com.dalsaLix.fork.recycler.SimpleRecyclerAdapter
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.ui.custom.IconSectionView
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.ListView.AdapterWithDiffUtils.Item

class IconSectionItem(
    @DrawableRes private val iconResId: Int,
    private val text: CharSequence,
    private val tintColorKey: Int? = null,
    private val horizontalMarginInDp: Int? = null,
    private val topExtraPaddingInDp: Int? = null,
    private val bottomExtraPaddingInDp: Int? = null,
) : SimpleItem(
    ViewTypes.ICON_SECTION
) {
    override fun onBind(
        adapter: SimpleRecyclerAdapter,
        holder: RecyclerView.ViewHolder,
        position: Int,
        isLastItem: Boolean
    ) {
        (holder.itemView as? IconSectionView)?.run {
            // The background is set on each bind because a recycled view may carry another row's
            // color.
            setBackgroundColor(Theme.key_windowBackgroundWhite.toThemedColor())
            setupData(IconSectionView.Data(
                iconResId,
                text,
                tintColorKey,
                horizontalMarginInDp,
                topExtraPaddingInDp,
                bottomExtraPaddingInDp
            ))
        }
    }

    override fun isSameItem(item: Item): Boolean {
        // Two sections that share one drawable, for example with different text, are treated as
        // the same item.
        return item is IconSectionItem && iconResId == item.iconResId
    }

    override fun isSameContent(item: Item): Boolean {
        return item is IconSectionItem
            && iconResId == item.iconResId
            && text == item.text
            && tintColorKey == item.tintColorKey
            && horizontalMarginInDp == item.horizontalMarginInDp
            && topExtraPaddingInDp == item.topExtraPaddingInDp
            && bottomExtraPaddingInDp == item.bottomExtraPaddingInDp
    }
}
