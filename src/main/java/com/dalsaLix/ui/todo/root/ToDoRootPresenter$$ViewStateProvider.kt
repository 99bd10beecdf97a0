package com.dalsaLix.ui.todo.root

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

/**
 * Gives Moxy the state that records and replays ToDoRootView commands for ToDoRootPresenter.
 */
class `ToDoRootPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `ToDoRootView$$State`()
}
