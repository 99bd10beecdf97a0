/*
 * Moxy view for the bookmarks intro screen: the checkbox and button states are kept for replay
 * when a view reattaches, while completion is delivered only once.
 */
package com.dalsaLix.ui.bookmarks

import com.dalsaLix.ui.base.mvp.base.BaseView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution

/**
 * What the presenter asks of its screen.
 */
interface BookmarksIntroView : BaseView {

    @AddToEndSingle
    fun updateCheckbox(checked: Boolean, animated: Boolean)

    @AddToEndSingle
    fun updateButtonState(loading: Boolean)

    @OneExecution
    fun onCompleted()
}
