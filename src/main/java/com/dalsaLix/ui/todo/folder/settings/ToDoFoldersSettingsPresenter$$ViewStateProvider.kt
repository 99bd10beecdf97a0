package com.dalsaLix.ui.todo.folder.settings

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

/**
 * Gives Moxy the state that records and replays ToDoFoldersSettingsView commands for ToDoFoldersSettingsPresenter.
 */
class `ToDoFoldersSettingsPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `ToDoFoldersSettingsView$$State`()
}
