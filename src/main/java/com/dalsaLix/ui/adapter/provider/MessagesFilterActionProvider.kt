/*
 * Binds a tappable action row made of an icon, a title and an optional lock mark. Every bind fully
 * restyles the row: a ripple on the root, the same accent tint on both images and a blue title. It
 * then fills the icon and text from the item. No payload override exists, so partial refreshes
 * fall back to this full bind.
 */
package com.dalsaLix.ui.adapter.provider

import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.provider.BaseNodeProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dalsaLix.common.IdFabric
import com.dalsaLix.model.messages_filter.MessagesFilterActionItem
import com.dalsaLix.utils.extentions.common.setRippleBackground
import com.dalsaLix.utils.extentions.common.setThemedImageColor
import com.dalsaLix.utils.extentions.common.setThemedTextColor
import com.dalsaLix.utils.extentions.common.setVisibleElseGone
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.Theme

class MessagesFilterActionProvider() : BaseNodeProvider() {

    override val itemViewType: Int = IdFabric.ViewTypes.MESSAGES_FILTER_ACTION
    override val layoutId: Int = R.layout.fork_recycle_item_messages_filter_action

    override fun convert(helper: BaseViewHolder, item: BaseNode) {
        convert(helper, item as MessagesFilterActionItem)
    }

    fun convert(helper: BaseViewHolder, item: MessagesFilterActionItem) {
        with(helper) {
            // The ripple gives press feedback on the whole row; click handling is not attached
            // here.
            setRippleBackground(R.id.linear_root,true)
            setThemedImageColor(R.id.image_icon, Theme.key_switchTrackChecked)
            setThemedImageColor(R.id.image_lock, Theme.key_switchTrackChecked)
            setThemedTextColor(R.id.text_title, Theme.key_windowBackgroundWhiteBlueText2)
            setImageResource(R.id.image_icon, item.iconResId)
            setText(R.id.text_title, item.title)
            // The lock is removed from layout, not just hidden, when the item is unlocked, so the
            // title can take its space.
            setVisibleElseGone(R.id.image_lock, item.isLocked)
        }
    }
}
