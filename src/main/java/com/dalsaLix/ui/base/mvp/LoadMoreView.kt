package com.dalsaLix.ui.base.mvp

import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle

/**
 * A paged list: the presenter reports when a page has arrived or when paging starts over.
 */
interface LoadMoreView : MvpView {
    @AddToEndSingle
    fun onLoadMoreComplete()

    @AddToEndSingle
    fun resetLoadMore()
}
