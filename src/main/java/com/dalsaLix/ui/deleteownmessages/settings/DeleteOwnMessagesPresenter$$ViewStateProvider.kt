package com.dalsaLix.ui.deleteownmessages.settings

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

/**
 * Gives Moxy the state that records and replays DeleteOwnMessagesView commands for DeleteOwnMessagesPresenter.
 */
class `DeleteOwnMessagesPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `DeleteOwnMessagesView$$State`()
}
