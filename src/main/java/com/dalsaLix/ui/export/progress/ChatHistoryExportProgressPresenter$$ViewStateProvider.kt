package com.dalsaLix.ui.export.progress

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

/**
 * Gives Moxy the state that records and replays ChatHistoryExportProgressView commands for ChatHistoryExportProgressPresenter.
 */
class `ChatHistoryExportProgressPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `ChatHistoryExportProgressView$$State`()
}
