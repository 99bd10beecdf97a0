/*
 * Binds a suggested messages filter row: themed colours, title, subtitle, an Add button, a divider
 * and a lock icon. The full convert styles and fills every view. The payload overload is what the
 * adapter calls for partial updates that carry a payload. It only refreshes title, subtitle and
 * divider, so colours, lock visibility and the button's enabled state stay as the last full bind
 * left them. The button radius is computed once per provider and shared by all rows.
 */
package com.dalsaLix.ui.adapter.provider

import android.widget.LinearLayout

import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dalsaLix.common.IdFabric
import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.model.messages_filter.SuggestedMessagesFilterItem
import com.dalsaLix.utils.extentions.common.applyForView
import com.dalsaLix.utils.extentions.common.setEnabledWithAlpha
import com.dalsaLix.utils.extentions.common.setMediumTypeface
import com.dalsaLix.utils.extentions.common.setThemedBackgroundColor
import com.dalsaLix.utils.extentions.common.setThemedImageColor
import com.dalsaLix.utils.extentions.common.setThemedTextColor
import com.dalsaLix.utils.extentions.common.setVisibleElseGone

import org.telegram.messenger.R
import org.telegram.ui.ActionBar.Theme

class SuggestedMessagesFilterProvider : BaseItemProvider<SuggestedMessagesFilterItem>() {
    override val itemViewType: Int = IdFabric.ViewTypes.SUGGESTED_MESSAGES_FILTER
    override val layoutId: Int = R.layout.fork_recycle_item_suggested_messages_filter

    /**
     * Converted from 4 dp to pixels on first use only, then reused for every row's button
     * background.
     */
    private val buttonCornerRadius by lazy { dpToPx(4) }

    override fun convert(helper: BaseViewHolder, item: SuggestedMessagesFilterItem) {
        helper.setThemedBackgroundColor(R.id.constraint_root, Theme.key_windowBackgroundWhite)
            .setThemedImageColor(R.id.image_lock, Theme.key_featuredStickers_buttonText)
            .setThemedTextColor(R.id.text_title, Theme.key_windowBackgroundWhiteBlackText)
            .setThemedTextColor(R.id.text_subtitle, Theme.key_windowBackgroundWhiteGrayText2)
            .setThemedTextColor(R.id.text_add, Theme.key_featuredStickers_buttonText)
            .setMediumTypeface(R.id.text_add)
            .setText(R.id.text_title, item.title)
            .setText(R.id.text_subtitle, item.subtitle)
            .setText(R.id.text_add, telegramString(R.string.Add))
            .setVisibleElseGone(R.id.view_divider, item.isDividerVisible)
            .setVisibleElseGone(R.id.image_lock, item.isLocked)
            .applyForView<LinearLayout>(R.id.button_add) {
                isEnabled = item.isEnabled
                // A new selector drawable is built on each bind from the theme colours current at
                // that moment, so a theme change reaches a row once it is rebound.
                background = Theme.createSimpleSelectorRoundRectDrawable(
                    buttonCornerRadius,
                    Theme.getColor(Theme.key_featuredStickers_addButton),
                    Theme.getColor(Theme.key_featuredStickers_addButtonPressed)
                )
                setEnabledWithAlpha(item.isEnabled)
            }
    }

    override fun convert(
        helper: BaseViewHolder,
        item: SuggestedMessagesFilterItem,
        payloads: List<Any>
    ) {
        // The payloads list is never inspected. Any change to isLocked, isEnabled or theme colours
        // must go through the full convert, or the row keeps the old values.
        helper.setText(R.id.text_title, item.title)
            .setText(R.id.text_subtitle, item.subtitle)
            .setVisibleElseGone(R.id.view_divider, item.isDividerVisible)
    }

}
