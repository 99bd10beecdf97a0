package com.dalsaLix.ui.ai

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

/**
 * Gives Moxy the state that records and replays AiCreditsView commands for AiCreditsPurchasePresenter.
 */
class `AiCreditsPurchasePresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `AiCreditsView$$State`()
}
