/*
 * Gives Moxy a new FilterWordView$$State, through which FilterWordPresenter's view calls are
 * queued and replayed.
 */
package com.dalsaLix.ui.messages_filter.filter_word

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `FilterWordPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `FilterWordView$$State`()
}
