/*
 * Shows the messages-filter enabled switch as a code-built TextCheckCell. A full bind sets the
 * title and check state without animation. A payload bind changes the check and animates the
 * background colour to match it.
 */
package com.dalsaLix.ui.adapter.provider

import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dalsaLix.common.IdFabric
import com.dalsaLix.model.messages_filter.FeatureEnabledToggleItem
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Cells.TextCheckCell
import org.telegram.ui.Components.LayoutHelper

class FeatureEnabledToggleProvider: BaseItemProvider<FeatureEnabledToggleItem>() {

    override val itemViewType: Int = IdFabric.ViewTypes.MESSAGES_FILTER_ENABLED_STATUS
    /**
     * Never inflated, because onCreateViewHolder builds the cell directly.
     */
    override val layoutId: Int = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val cell = TextCheckCell(context).apply {
            setType(1)
            layoutParams = LayoutHelper.createRecycler(
                MATCH_PARENT,
                WRAP_CONTENT
            )
        }
        return BaseViewHolder(cell)
    }

    override fun convert(helper: BaseViewHolder, item: FeatureEnabledToggleItem) {
        val cell = helper.itemView as? TextCheckCell ?: return
        // The false argument skips animation on a fresh bind.
        cell.setTextAndCheck(item.title, item.isEnabled, false)
    }

    /**
     * Payload updates change only the state. The title stays as set by the full bind.
     */
    override fun convert(helper: BaseViewHolder, item: FeatureEnabledToggleItem, payloads: List<Any>) {
        val cell = helper.itemView as? TextCheckCell ?: return
        cell.setChecked(item.isEnabled)
        // Enabled animates to the checked background colour; disabled animates to the unchecked
        // one.
        cell.setBackgroundColorAnimated(
            item.isEnabled, Theme.getColor(
                if(item.isEnabled) Theme.key_windowBackgroundChecked
                else Theme.key_windowBackgroundUnchecked
        ))
    }
}
