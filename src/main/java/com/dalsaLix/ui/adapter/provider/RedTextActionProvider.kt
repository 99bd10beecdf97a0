/*
 * Binds a single action row whose title is drawn in the theme's red colour over a ripple
 * background, with the text taken from the item.
 */
package com.dalsaLix.ui.adapter.provider

import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dalsaLix.common.IdFabric
import com.dalsaLix.model.common.RedTextActionItem
import com.dalsaLix.utils.extentions.common.setRippleBackground
import com.dalsaLix.utils.extentions.common.setThemedTextColor
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.Theme

class RedTextActionProvider : BaseItemProvider<RedTextActionItem>() {

    override val itemViewType = IdFabric.ViewTypes.RED_TEXT_ACTION

    override val layoutId = R.layout.fork_recycle_item_red_text_action

    override fun convert(helper: BaseViewHolder, item: RedTextActionItem) {
        // The ripple and the colour are both applied to the title view itself, not to a root
        // container.
        helper.setRippleBackground(R.id.text_title, true)
            .setThemedTextColor(R.id.text_title, Theme.key_color_red)
            .setText(R.id.text_title, item.text)
    }
}
