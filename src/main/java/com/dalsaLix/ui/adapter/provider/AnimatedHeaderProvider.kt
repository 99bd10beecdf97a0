/*
 * Binds an animated header row in a multi-type list. It applies theme colours, sets the
 * description text and starts a looping Lottie animation from the item's resource. It always hides
 * the action button.
 */
package com.dalsaLix.ui.adapter.provider

import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dalsaLix.common.IdFabric
import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.model.common.AnimatedHeaderItem
import com.dalsaLix.utils.extentions.common.applyForView
import com.dalsaLix.utils.extentions.common.setThemedBackgroundColor
import com.dalsaLix.utils.extentions.common.setThemedTextColor
import com.dalsaLix.utils.extentions.common.setVisibleElseGone
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.RLottieImageView

class AnimatedHeaderProvider : BaseItemProvider<AnimatedHeaderItem>() {

    /**
     * Lets the adapter route AnimatedHeaderItem entries to this provider.
     */
    override val itemViewType: Int = ITEM_VIEW_TYPE
    override val layoutId: Int = R.layout.fork_recycle_item_animated_header

    /**
     * Computed on first access, then kept for the provider's lifetime.
     */
    private val buttonCornerRadius by lazy { dpToPx(4) }

    override fun convert(helper: BaseViewHolder, item: AnimatedHeaderItem) {
        helper.setThemedBackgroundColor(R.id.linear_root, Theme.key_windowBackgroundWhite)
            .setThemedTextColor(R.id.text_description, Theme.key_windowBackgroundWhiteBlackText)
            .setText(R.id.text_description, item.descriptionText)
            .applyForView<RLottieImageView>(R.id.image_header) {
                setAutoRepeat(true)
                // Loads the item's animation at a fixed 150 by 150 size before it starts playing.
                setAnimation(item.animationResId, 150, 150)
                playAnimation()
            }
            .setVisibleElseGone(R.id.button_action, false)
            .apply {
                item.button ?: return@apply
            }
    }

    companion object {
        const val ITEM_VIEW_TYPE = IdFabric.ViewTypes.ANIMATED_HEADER
    }
}
