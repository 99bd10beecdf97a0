/*
 * Describes a settings row for a recycler list, bound into a TextSettingsCell. onBind chooses one
 * display mode in priority order: a value icon, then value text, then plain text with an optional
 * image supplied by a callback. After that it sets the leading icon. Clicks from the base item are
 * cast to TextSettingsCell and forwarded to the required click action. Diffing compares the
 * display fields, and checks the image callback only for presence.
 */
package com.dalsaLix.fork.recycler.item.base

import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.common.IdFabric.ViewTypes
import com.dalsaLix.fork.recycler.SimpleRecyclerAdapter
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.utils.extentions.common.gone
import com.dalsaLix.utils.extentions.common.visible
import org.telegram.ui.Cells.TextSettingsCell
import org.telegram.ui.Components.BackupImageView
import org.telegram.ui.Components.ListView.AdapterWithDiffUtils

/**
 * iconResId defaults to 0 and is passed to setIcon unchanged on every bind.
 */
class TextSettingsCellItem(
    private val text: CharSequence,
    @DrawableRes
    private val iconResId: Int = 0,
    private val valueText: CharSequence? = null,
    @DrawableRes
    private val valueIconResId: Int? = null,
    private val onValueBackupImageViewBindAction: Callbacks.Callback1<BackupImageView>? = null,
    private val onClickAction: Callbacks.Callback1<TextSettingsCell>
) : SimpleItem(
    viewType = ViewTypes.TEXT_SETTINGS_CELL,
    onClickAction = { view, _, _ -> onClickAction(view as TextSettingsCell) }
) {

    /**
     * Bind Item to view holder
     */
    override fun onBind(
        adapter: SimpleRecyclerAdapter,
        holder: RecyclerView.ViewHolder,
        position: Int,
        isLastItem: Boolean
    ) {
        (holder.itemView as? TextSettingsCell)?.also { textCell ->
            when {
                // A value icon wins over valueText when both are given, so valueText is then
                // ignored.
                valueIconResId != null -> {
                    textCell.setTextAndIcon(
                        text,
                        valueIconResId,
                        adapter.isNeedDivider(position)
                    )
                    // The image view is hidden explicitly because the cell may be reused from a
                    // row that showed it.
                    textCell.valueBackupImageView.gone()
                }
                valueText != null -> {
                    textCell.setTextAndValue(text, valueText, adapter.isNeedDivider(position))
                    textCell.valueBackupImageView.gone()
                }
                else -> {
                    textCell.setText(text, adapter.isNeedDivider(position))
                    // The image is made visible before the callback fills it. With no callback the
                    // elvis branch hides it.
                    onValueBackupImageViewBindAction?.also {
                        textCell.valueBackupImageView.visible()
                        it(textCell.valueBackupImageView)
                    } ?: textCell.valueBackupImageView.gone()
                }
            }

            // This runs after the chosen mode, so every row gets its leading icon set.
            textCell.setIcon(iconResId)
        }
    }

    /**
     * Check if arguments denote the same item
     * @param other - another item to check sameness
     */
    override fun isSameItem(other: AdapterWithDiffUtils.Item): Boolean {
        return other is TextSettingsCellItem
    }

    /**
     * Check content of items (fields) to set is items the same or not
     * @param item - another item to check sameness
     * @return true if items the same otherwise false
     */
    override fun isSameContent(item: AdapterWithDiffUtils.Item): Boolean {
        return if (item is TextSettingsCellItem) {
            // Lambdas cannot be compared meaningfully, so only whether each item has an image
            // callback is checked.
            text == item.text &&
                    iconResId == item.iconResId &&
                    valueText == item.valueText &&
                    valueIconResId == item.valueIconResId &&
                    (onValueBackupImageViewBindAction == null) == (item.onValueBackupImageViewBindAction == null)
        } else {
            false
        }
    }
}
