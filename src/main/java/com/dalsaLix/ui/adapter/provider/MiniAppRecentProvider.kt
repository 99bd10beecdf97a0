/*
 * Binds a recent mini-app row with the same steps as the plain mini-app provider, using its own
 * layout. It sets a themed white background, text colours, a medium title typeface, the item's
 * three texts, the bot avatar and a rounded pressed-state selector on the action button.
 */
package com.dalsaLix.ui.adapter.provider

import android.widget.Button
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dalsaLix.common.IdFabric
import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.extensions.toThemedColor
import com.dalsaLix.model.mini_apps.MiniAppItem
import com.dalsaLix.utils.extentions.common.applyForView
import com.dalsaLix.utils.extentions.common.setMediumTypeface
import com.dalsaLix.utils.extentions.common.setRippleForeground
import com.dalsaLix.utils.extentions.common.setThemedBackgroundColor
import com.dalsaLix.utils.extentions.common.setThemedTextColor
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.SimpleAvatarView

class MiniAppRecentProvider : BaseItemProvider<MiniAppItem.Data>() {

    override val itemViewType = IdFabric.ViewTypes.MINI_APP

    /**
     * This layout is the only thing that sets these rows apart from the plain mini-app rows.
     */
    override val layoutId = R.layout.fork_recycle_item_mini_app_recent

    override fun convert(helper: BaseViewHolder, item: MiniAppItem.Data) {
        // All colours and texts are reapplied on each bind, because the view holder may be
        // recycled from another row.
        helper.setRippleForeground(R.id.constraint_root, false)
            .setThemedBackgroundColor(R.id.constraint_root, Theme.key_windowBackgroundWhite)
            .setThemedTextColor(R.id.text_title, Theme.key_chat_messagePanelText)
            .setThemedTextColor(R.id.text_description, Theme.key_windowBackgroundWhiteGrayText)
            .setThemedTextColor(R.id.button_action, Theme.key_featuredStickers_buttonText)
            .setMediumTypeface(R.id.text_title)
            .setText(R.id.text_title, item.title)
            .setText(R.id.text_description, item.description)
            .setText(R.id.button_action, item.buttonText)
            .applyForView<SimpleAvatarView>(
                R.id.image_logo,
                block = fun(view) {
                    view.setAvatar(item.botUser)
                }
            )
            .applyForView<Button>(
                R.id.button_action,
                block = fun(view) {
                    // Remove the button shadow
                    view.outlineProvider = null
                    // The normal and pressed colours come from theme keys resolved at bind time,
                    // with 16dp corners passed in pixels via dpToPx.
                    view.background = Theme.createSimpleSelectorRoundRectDrawable(
                        16.dpToPx(),
                        Theme.key_featuredStickers_addButton.toThemedColor(),
                        Theme.key_featuredStickers_addButtonPressed.toThemedColor()
                    )
                }
            )
    }
}
