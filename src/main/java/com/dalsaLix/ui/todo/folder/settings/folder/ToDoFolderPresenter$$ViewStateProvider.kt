package com.dalsaLix.ui.todo.folder.settings.folder

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

/**
 * Gives Moxy the state that records and replays ToDoFolderView commands for ToDoFolderPresenter.
 */
class `ToDoFolderPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `ToDoFolderView$$State`()
}
