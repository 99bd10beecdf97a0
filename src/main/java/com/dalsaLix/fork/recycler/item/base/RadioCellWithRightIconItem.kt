/*
 * Builds a tone row on NotificationsSoundActivity.ToneCell with an optional clickable right icon.
 * Both callbacks receive the cell's item, not the cell itself. When onRightIconClick is set, a tap
 * that isInRightIcon accepts goes to it, and all other taps go to onClickAction. Without
 * onRightIconClick, every tap goes to onClickAction. onBind paints the themed white window
 * background and passes all displayed state, plus the divider flag, to setData.
 */
package com.dalsaLix.fork.recycler.item.base

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.common.IdFabric
import com.dalsaLix.fork.extensions.toThemedColor
import com.dalsaLix.fork.recycler.SimpleRecyclerAdapter
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.fork.utils.Callbacks
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.ListView.AdapterWithDiffUtils
import org.telegram.ui.NotificationsSoundActivity

open class RadioCellWithRightIconItem(
    private val item: Any?,
    private val text: CharSequence,
    private val rightIconRes: Int,
    private val hasProgress: Boolean,
    private val isActiveRightIcon: Boolean,
    private val isLocked: Boolean,
    private val isChecked: Boolean,
    private val onClickAction: Callbacks.Callback1<Any?>,
    private val onRightIconClick: Callbacks.Callback1<Any?>?
) : SimpleItem(IdFabric.ViewTypes.RADIO_CELL_WITH_RIGHT_ICON, null, { v: View, x: Float?, y: Float? ->
    val c = v as? NotificationsSoundActivity.ToneCell

    if (c != null) {
        if (onRightIconClick != null) {
            // x is force-unwrapped, so the caller must supply the tap coordinate whenever
            // onRightIconClick is set.
            if (c.isInRightIcon(x!!)) {
                onRightIconClick.invoke(c.item)
            } else {
                onClickAction.invoke(c.item)
            }
        } else {
            onClickAction.invoke(c.item)
        }
    }
}) {
    override fun onBind(adapter: SimpleRecyclerAdapter, holder: RecyclerView.ViewHolder, position: Int, isLastItem: Boolean) {
        (holder.itemView as? NotificationsSoundActivity.ToneCell)?.let {
            // The background color is looked up on each bind rather than stored in the item.
            it.setBackgroundColor(toThemedColor(Theme.key_windowBackgroundWhite))
            it.setData(
                item, text, rightIconRes, hasProgress, isActiveRightIcon,
                isLocked, isChecked, adapter.isNeedDivider(position)
            )
        }
    }

    override fun isSameItem(other: AdapterWithDiffUtils.Item): Boolean {
        // Every instance matches every other one as a row, so the content comparison below does
        // all the distinguishing.
        return other is RadioCellWithRightIconItem
    }

    // The callbacks are left out. The displayed fields and the item object decide whether the row
    // rebinds.
    override fun isSameContent(item: AdapterWithDiffUtils.Item?): Boolean {
        // The item object is compared by reference: two equal but separate objects count as
        // different content and force a rebind. The remaining fields are compared with equals.
        return item is RadioCellWithRightIconItem
                && this.item === item.item
                && text == item.text
                && isChecked == item.isChecked
                && rightIconRes == item.rightIconRes
                && hasProgress == item.hasProgress
                && isActiveRightIcon == item.isActiveRightIcon
                && isLocked == item.isLocked
    }
}
