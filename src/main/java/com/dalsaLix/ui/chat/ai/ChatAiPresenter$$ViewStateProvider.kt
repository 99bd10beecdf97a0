package com.dalsaLix.ui.chat.ai

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

/**
 * Gives Moxy the state that records and replays ChatAiView commands for ChatAiPresenter.
 */
class `ChatAiPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `ChatAiView$$State`()
}
