/*
 * Binds a mini-app row whose look depends on item.isPinned. Pinned rows get the pinned-overlay
 * background and a visible status label; other rows get the plain white background. Colours,
 * typefaces and texts are set through chained BaseViewHolder calls. Three applyForView blocks then
 * style the label, set the bot avatar and give the action button a rounded selector. The
 * ResourceManager passed in supplies the label string and its green colour.
 */
package com.dalsaLix.ui.adapter.provider

import android.graphics.drawable.GradientDrawable
import android.widget.Button
import android.widget.TextView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dalsaLix.common.IdFabric
import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.extensions.toThemedColor
import com.dalsaLix.model.mini_apps.MiniAppItem
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.utils.extentions.common.applyForView
import com.dalsaLix.utils.extentions.common.setMediumTypeface
import com.dalsaLix.utils.extentions.common.setRippleForeground
import com.dalsaLix.utils.extentions.common.setThemedBackgroundColor
import com.dalsaLix.utils.extentions.common.setThemedTextColor
import com.dalsaLix.utils.extentions.common.withAlpha
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.SimpleAvatarView

/**
 * resourceManager is read only inside convert, for the status label's text and colours.
 */
class MiniAppPinnedProvider(private val resourceManager: ResourceManager) : BaseItemProvider<MiniAppItem.Data>() {

    override val itemViewType = IdFabric.ViewTypes.MINI_APP_PINNED

    override val layoutId = R.layout.fork_recycle_item_mini_app_pinned

    override fun convert(helper: BaseViewHolder, item: MiniAppItem.Data) {
        // Both branches of isPinned set the background and the label visibility on every bind,
        // because a recycled view keeps whatever the last bound row left.
        helper.setRippleForeground(R.id.constraint_root, false)
            .setThemedBackgroundColor(
                R.id.constraint_root,
                if (item.isPinned) Theme.key_chats_pinnedOverlay else Theme.key_windowBackgroundWhite
            )
            .setThemedTextColor(R.id.text_title, Theme.key_chat_messagePanelText)
            .setThemedTextColor(R.id.text_description, Theme.key_windowBackgroundWhiteGrayText)
            .setThemedTextColor(R.id.button_action, Theme.key_featuredStickers_buttonText)
            .setMediumTypeface(R.id.text_title)
            .setMediumTypeface(R.id.text_pin_status)
            .setText(R.id.text_title, item.title)
            .setText(R.id.text_description, item.description)
            .setText(R.id.button_action, item.buttonText)
            .setText(
                R.id.text_pin_status,
                resourceManager.getString(R.string.mini_app_item_editor_choiсe)
            )
            .setVisible(
                R.id.text_pin_status,
                item.isPinned
            )
            .applyForView<TextView>(
                R.id.text_pin_status,
                block = fun(view) {
                    // A new GradientDrawable is built on each bind: a rectangle with 4dp corners,
                    // filled with the same green as the text passed through withAlpha(0.1F), so
                    // the fill is a faint version of the text colour.
                    view.background = GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        setColor(
                            resourceManager.getColor(R.color.cell_button_green)
                                .withAlpha(0.1F)
                        )
                        cornerRadius = 4.dpToPx().toFloat()
                    }
                    view.setTextColor(
                        resourceManager.getColor(R.color.cell_button_green)
                    )
                }
            )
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
                    // The selector has 16dp corners converted by dpToPx, and its normal and
                    // pressed colours are resolved from the current theme at bind time, so a theme
                    // change shows on the next bind.
                    view.background = Theme.createSimpleSelectorRoundRectDrawable(
                        16.dpToPx(),
                        Theme.key_featuredStickers_addButton.toThemedColor(),
                        Theme.key_featuredStickers_addButtonPressed.toThemedColor()
                    )
                }
            )
    }
}
