/*
 * Binds one message-filter row showing a title, a "disabled" label, a more button and a background
 * that depends on whether the filter is custom. The full bind styles every view and fills the
 * text. The payload bind recolours the more icon and title for the enabled state and toggles the
 * label's visibility. The two paths use different colour keys for a disabled row, so the same item
 * can look different after a payload refresh than after a full bind.
 */
package com.dalsaLix.ui.adapter.provider

import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.provider.BaseNodeProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dalsaLix.common.IdFabric
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.model.messages_filter.MessagesFilterItem
import com.dalsaLix.utils.extentions.common.setCircleRippleBackground
import com.dalsaLix.utils.extentions.common.setRippleBackground
import com.dalsaLix.utils.extentions.common.setThemedBackgroundColor
import com.dalsaLix.utils.extentions.common.setThemedImageColor
import com.dalsaLix.utils.extentions.common.setThemedTextColor
import com.dalsaLix.utils.extentions.common.setVisibleElseGone
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.Theme

class MessagesFilterProvider() : BaseNodeProvider() {

    override val itemViewType: Int = IdFabric.ViewTypes.MESSAGES_FILTER
    override val layoutId: Int = R.layout.fork_recycle_item_messages_filter

    override fun convert(helper: BaseViewHolder, item: BaseNode) {
        convert(helper, item as MessagesFilterItem)
    }

    override fun convert(helper: BaseViewHolder, item: BaseNode, payloads: List<Any>) {
        convert(helper, item as MessagesFilterItem, payloads)
    }

    fun convert(helper: BaseViewHolder, item: MessagesFilterItem) {
        with(helper) {
            // On a full bind the more icon gets this tint whatever the enabled state; only the
            // payload bind varies it.
            setThemedImageColor(R.id.image_more, Theme.key_stickers_menu)
            // A disabled filter's title shares the muted menu colour with the icon and the
            // disabled label.
            setThemedTextColor(R.id.text_title, if (item.isEnabled) Theme.key_windowBackgroundWhiteBlackText else Theme.key_stickers_menu)
            setThemedTextColor(R.id.text_disabled, Theme.key_stickers_menu)
            // The circular ripple is set only here, so the payload bind relies on it already being
            // present.
            setCircleRippleBackground(R.id.image_more)
            setText(R.id.text_title, item.title)
            setText(R.id.text_disabled, forkString(R.string.messages_filter_disabled))
            // The label is removed from layout for enabled filters, so the title row keeps no
            // empty gap.
            setVisibleElseGone(R.id.text_disabled, !item.isEnabled)
            // Custom filters get press feedback on the whole row; other rows get a plain
            // white-themed background instead.
            if (item.isCustom) {
                setRippleBackground(R.id.linear_root, true)
            } else {
                setThemedBackgroundColor(R.id.linear_root, Theme.key_windowBackgroundWhite)
            }
        }
    }

    /**
     * This path never sets the disabled label's text, so the label depends on a prior full bind of
     * the same view.
     */
    fun convert(helper: BaseViewHolder, item: MessagesFilterItem, payloads: List<Any>) {
        with(helper) {
            // Unlike the full bind, a disabled filter here turns both icon and title to GrayText5.
            setThemedImageColor(R.id.image_more, if (item.isEnabled) Theme.key_windowBackgroundWhiteGrayIcon else Theme.key_windowBackgroundWhiteGrayText5)
            setThemedTextColor(R.id.text_title, if (item.isEnabled) Theme.key_windowBackgroundWhiteBlackText else Theme.key_windowBackgroundWhiteGrayText5)
            setText(R.id.text_title, item.title)
            setVisibleElseGone(R.id.text_disabled, !item.isEnabled)
            // Repeated so a payload that changes isCustom still swaps between ripple and plain
            // background.
            if (item.isCustom) {
                setRippleBackground(R.id.linear_root, true)
            } else {
                setThemedBackgroundColor(R.id.linear_root, Theme.key_windowBackgroundWhite)
            }
        }
    }
}
