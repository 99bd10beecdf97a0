/*
 * Binds an AnimatedHeaderItem into a header row that shows a themed description text above a
 * looping Lottie animation. The adapter routes items of the ANIMATED_HEADER view type to this
 * provider, inflates the given layout for them, and calls convert on each bind to fill the row.
 */
package com.dalsaLix.ui.adapter.provider

import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dalsaLix.common.IdFabric
import com.dalsaLix.model.common.AnimatedHeaderItem
import com.dalsaLix.utils.extentions.common.applyForView
import com.dalsaLix.utils.extentions.common.setThemedTextColor

import org.telegram.messenger.R
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.RLottieImageView

class SimpleAnimatedHeaderProvider : BaseItemProvider<AnimatedHeaderItem>() {

    companion object {}

    /**
     * The multi-type adapter compares this value with the type it assigns each item, and uses the
     * match to pick this provider and its layout.
     */
    override val itemViewType: Int = IdFabric.ViewTypes.ANIMATED_HEADER

    override val layoutId: Int = R.layout.fork_recycle_item_simple_animated_header

    override fun convert(helper: BaseViewHolder, item: AnimatedHeaderItem) {
        helper.setThemedTextColor(
            viewId = R.id.text_description,
            colorKey = Theme.key_windowBackgroundWhiteGrayText
        )
            .setText(R.id.text_description, item.descriptionText)
            .applyForView<RLottieImageView>(viewId = R.id.image_header) {
                setAutoRepeat(true)
                // The animation is set again on every bind, so a recycled row switches to the new
                // item's resource, with auto-repeat already on before playback starts.
                setAnimation(item.animationResId, 150, 150)
                playAnimation()
            }
    }
}
