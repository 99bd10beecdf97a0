package com.dalsaLix.ui.base.mvp

import com.chad.library.adapter.base.entity.node.BaseNode
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle

/**
 * A paged list: the presenter hands on each page, reports the end or a failed page, and
 * starts paging over.
 */
interface LoadMoreView : MvpView {
    @AddToEndSingle
    fun onLoadMoreItems(items: List<BaseNode>)

    @AddToEndSingle
    fun onLoadMoreComplete()

    @AddToEndSingle
    fun onLoadMoreError()

    @AddToEndSingle
    fun resetLoadMore()
}
