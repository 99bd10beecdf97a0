/*
 * Binds a loading placeholder row for the mini-app list. Each bind paints the root with the white
 * window background, sets the flicker container to the mini-app shape and links it to a shared
 * gradient view.
 */
package com.dalsaLix.ui.adapter.provider

import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dalsaLix.common.IdFabric
import com.dalsaLix.model.mini_apps.MiniAppItem
import com.dalsaLix.ui.common.FlickerLoadingContainerView
import com.dalsaLix.utils.extentions.common.applyForView
import com.dalsaLix.utils.extentions.common.setThemedBackgroundColor
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.FlickerLoadingView

class MiniAppPlaceholderProvider : BaseItemProvider<MiniAppItem.Placeholder>() {

    override val itemViewType = IdFabric.ViewTypes.MINI_APP_PLACEHOLDER

    override val layoutId = R.layout.fork_recycle_item_placeholder_mini_app

    /**
     * This is read at every bind, so it must be assigned before rows are bound. Rows bound while
     * it is null get null passed on, and reassigning it does not reach rows already bound.
     */
    var globalFlickerLoadingView: FlickerLoadingView? = null

    override fun convert(helper: BaseViewHolder, item: MiniAppItem.Placeholder) {
        helper.setThemedBackgroundColor(R.id.frame_root, Theme.key_windowBackgroundWhite)
            .applyForView<FlickerLoadingContainerView>(
                R.id.flickerLoading,
                fun(flickerLoadingContainerView: FlickerLoadingContainerView) {
                    flickerLoadingContainerView.setViewType(FlickerLoadingView.MINI_APP_TYPE)
                    flickerLoadingContainerView.setGlobalGradientView(globalFlickerLoadingView)
                }
            )
    }
}
