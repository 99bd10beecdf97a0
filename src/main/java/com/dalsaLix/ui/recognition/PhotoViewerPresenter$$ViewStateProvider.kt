package com.dalsaLix.ui.recognition

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

/**
 * Gives Moxy the state that records and replays PhotoViewerView commands for PhotoViewerPresenter.
 */
class `PhotoViewerPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `PhotoViewerView$$State`()
}
