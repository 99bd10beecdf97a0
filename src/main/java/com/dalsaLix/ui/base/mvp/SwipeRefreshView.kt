package com.dalsaLix.ui.base.mvp

import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle

/**
 * A list with a refresh indicator that the presenter shows and hides.
 */
interface SwipeRefreshView : MvpView {
    @AddToEndSingle
    fun showRefreshing(show: Boolean)
}
