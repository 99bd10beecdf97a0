/*
 * Contract for the recent mini apps screen, adding list rendering and an explore action to
 * swipe-refresh and base mini-app views.
 */
package com.dalsaLix.ui.mini_apps.recent

import com.chad.library.adapter.base.entity.node.BaseNode
import com.dalsaLix.ui.base.mvp.SwipeRefreshView
import com.dalsaLix.ui.mini_apps.base.BaseMiniAppsView

interface MiniAppsRecentView : SwipeRefreshView, BaseMiniAppsView {
    fun renderItems(items: List<BaseNode>)
    fun exploreMiniApps()
}
