package com.dalsaLix.ui.export.settings

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

/**
 * Gives Moxy the state that records and replays ChatHistoryExportView commands for ChatHistoryExportPresenter.
 */
class `ChatHistoryExportPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `ChatHistoryExportView$$State`()
}
