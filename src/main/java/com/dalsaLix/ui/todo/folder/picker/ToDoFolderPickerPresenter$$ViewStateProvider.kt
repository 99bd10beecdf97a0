package com.dalsaLix.ui.todo.folder.picker

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

/**
 * Gives Moxy the state that records and replays ToDoFolderPickerView commands for ToDoFolderPickerPresenter.
 */
class `ToDoFolderPickerPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `ToDoFolderPickerView$$State`()
}
