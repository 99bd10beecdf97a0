/*
 * Binds a title, subtitle and animation resource into a GradientHeaderActivity.BackgroundView and
 * paints it with the themed dialog gray. The optional no-argument click callback is wrapped to fit
 * the base item's three-argument click action. When no callback is given, the base receives null.
 * Diffing matches headers by title alone and compares all three values for content.
 */
package com.dalsaLix.fork.recycler.item

import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.common.IdFabric.ViewTypes
import com.dalsaLix.fork.extensions.toThemedColor
import com.dalsaLix.fork.recycler.SimpleRecyclerAdapter
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.ListView.AdapterWithDiffUtils.Item
import org.telegram.ui.GradientHeaderActivity

class HeaderWithLottieItem(
    private val title: CharSequence,
    private val subtitle: CharSequence,
    private val animationResId: Int,
    onClick: (() -> Unit)? = null
) : SimpleItem(ViewTypes.HEADER_WITH_LOTTIE, onClickAction = onClick?.let { { _, _, _ -> it() } }) {

    override fun onBind(adapter: SimpleRecyclerAdapter, holder: RecyclerView.ViewHolder, position: Int, isLastItem: Boolean) {
        (holder.itemView as GradientHeaderActivity.BackgroundView)
            .apply {
                setData(title, subtitle, animationResId, 30)
                // Colors are refreshed and the background is reset on every bind, after the data
                // is set.
                updateColors()
                setBackgroundColor(Theme.key_dialogBackgroundGray.toThemedColor())
            }
    }

    override fun isSameItem(item: Item): Boolean {
        if (item !is HeaderWithLottieItem) return false
        // Two headers with the same title count as one item even when their subtitle or animation
        // differ. Those differences only mark the content as changed.
        return title == item.title
    }

    override fun isSameContent(item: Item): Boolean {
        if (item !is HeaderWithLottieItem) return false
        return title == item.title && subtitle == item.subtitle && animationResId == item.animationResId
    }
}
