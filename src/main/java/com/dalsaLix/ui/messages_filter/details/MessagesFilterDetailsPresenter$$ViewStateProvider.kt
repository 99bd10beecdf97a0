package com.dalsaLix.ui.messages_filter.details

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

/**
 * Gives Moxy the state that records and replays MessagesFilterDetailsView commands for MessagesFilterDetailsPresenter.
 */
class `MessagesFilterDetailsPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `MessagesFilterDetailsView$$State`()
}
