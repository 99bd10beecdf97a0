package com.dalsaLix.ui.translate

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

/**
 * Gives Moxy the state that records and replays TranslationView commands for TranslationPresenter.
 */
class `TranslationPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `TranslationView$$State`()
}
