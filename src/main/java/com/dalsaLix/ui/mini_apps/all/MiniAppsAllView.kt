/*
 * Declares the screen's view contract, adding full-list rendering to the inherited swipe-refresh,
 * load-more and shared mini-app view calls.
 */
package com.dalsaLix.ui.mini_apps.all

import com.chad.library.adapter.base.entity.node.BaseNode
import com.dalsaLix.ui.base.mvp.LoadMoreView
import com.dalsaLix.ui.base.mvp.SwipeRefreshView
import com.dalsaLix.ui.mini_apps.base.BaseMiniAppsView

interface MiniAppsAllView : SwipeRefreshView, BaseMiniAppsView, LoadMoreView {

    /**
     * Replaces the whole displayed list; the presenter sends placeholders, accumulated items or a
     * single state item through it.
     */
    fun renderItems(items: List<BaseNode>)
}
