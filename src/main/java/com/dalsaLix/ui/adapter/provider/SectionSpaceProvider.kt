/*
 * Binds a spacer row that carries no data: each bind only paints the section view with the theme's
 * grey window background.
 */
package com.dalsaLix.ui.adapter.provider

import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dalsaLix.common.IdFabric
import com.dalsaLix.model.common.SectionSpaceItem
import com.dalsaLix.utils.extentions.common.setThemedBackgroundColor
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.Theme

class SectionSpaceProvider : BaseItemProvider<SectionSpaceItem>() {

    override val itemViewType = IdFabric.ViewTypes.SECTION_SPACE

    override val layoutId = R.layout.fork_section_view

    override fun convert(helper: BaseViewHolder, item: SectionSpaceItem) {
        // The item is never read; the colour is set on every bind so a theme change reaches
        // recycled spacers.
        helper.setThemedBackgroundColor(R.id.section, Theme.key_windowBackgroundGray)
    }
}
