/*
 * Binds one filter-word row in a multi-type list. The full convert styles the row with theme
 * colours and ripples and fills in the word. The payload convert refreshes only the word text.
 */
package com.dalsaLix.ui.adapter.provider

import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dalsaLix.common.IdFabric
import com.dalsaLix.model.messages_filter.MessagesFilterWordItem
import com.dalsaLix.utils.extentions.common.setCircleRippleBackground
import com.dalsaLix.utils.extentions.common.setRippleBackground
import com.dalsaLix.utils.extentions.common.setThemedImageColor
import com.dalsaLix.utils.extentions.common.setThemedTextColor
import com.dalsaLix.utils.extentions.common.setVisibleElseGone
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.Theme

class MessagesFilterWordProvider : BaseItemProvider<MessagesFilterWordItem>() {

    /**
     * The adapter picks a provider by this view type, so it must differ from every other provider
     * registered in the same adapter.
     */
    override val itemViewType = IdFabric.ViewTypes.MESSAGES_FILTER_WORD

    override val layoutId = R.layout.fork_recycle_item_messages_filter

    override fun convert(helper: BaseViewHolder, item: MessagesFilterWordItem) {
        // The disabled label is always hidden and the more icon always shown, so a recycled view
        // never keeps another row's state; only the divider depends on the item.
        helper.setRippleBackground(R.id.linear_root, true)
            .setThemedTextColor(R.id.text_title, Theme.key_windowBackgroundWhiteBlackText)
            .setThemedImageColor(R.id.image_more, Theme.key_windowBackgroundWhiteGrayIcon)
            .setCircleRippleBackground(R.id.image_more)
            .setText(R.id.text_title, item.word)
            .setGone(R.id.text_disabled, true)
            .setVisible(R.id.image_more, true)
            .setVisibleElseGone(R.id.view_divider, item.isDividerVisible)
    }

    /**
     * Partial binds with payloads redo only the title, so a change to isDividerVisible needs a
     * full rebind to show.
     */
    override fun convert(helper: BaseViewHolder, item: MessagesFilterWordItem, payloads: List<Any>) {
        helper.setText(R.id.text_title, item.word)
    }

}
