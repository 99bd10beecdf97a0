/*
 * Binds a section description row: the text view gets the grey window background, grey text and
 * the item's text, all reapplied on each bind.
 */
package com.dalsaLix.ui.adapter.provider

import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dalsaLix.common.IdFabric
import com.dalsaLix.model.common.SectionDescriptionItem
import com.dalsaLix.utils.extentions.common.setThemedBackgroundColor
import com.dalsaLix.utils.extentions.common.setThemedTextColor
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.Theme

class SectionDescriptionProvider : BaseItemProvider<SectionDescriptionItem>() {

    override val itemViewType = IdFabric.ViewTypes.SECTION_DESCRIPTION

    override val layoutId = R.layout.fork_recycle_item_section_description

    override fun convert(helper: BaseViewHolder, item: SectionDescriptionItem) {
        // The background goes on the text view rather than a root, so the grey fill reaches only
        // as far as that view's bounds.
        helper.setThemedBackgroundColor(R.id.text_description, Theme.key_windowBackgroundGray)
            .setThemedTextColor(R.id.text_description, Theme.key_windowBackgroundWhiteGrayText)
            .setText(R.id.text_description, item.text)
    }
}
