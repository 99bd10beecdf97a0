package com.dalsaLix.ui.bookmarks

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

/**
 * Gives Moxy the state that records and replays BookmarksIntroView commands for BookmarksIntroPresenter.
 */
class `BookmarksIntroPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `BookmarksIntroView$$State`()
}
