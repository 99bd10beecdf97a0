package com.dalsaLix.ui.todo.folder

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

/**
 * Gives Moxy the state that records and replays ToDoFolderWithTasksView commands for ToDoFolderWithTasksPresenter.
 */
class `ToDoFolderWithTasksPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `ToDoFolderWithTasksView$$State`()
}
