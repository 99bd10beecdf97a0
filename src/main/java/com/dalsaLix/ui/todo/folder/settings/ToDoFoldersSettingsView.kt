package com.dalsaLix.ui.todo.folder.settings

import com.dalsaLix.ui.base.mvp.base.BaseView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution

/**
 * The folder settings screen: the list of folders and recommended folders.
 */
interface ToDoFoldersSettingsView : BaseView {

    @AddToEndSingle
    fun updateList()

    @OneExecution
    fun openCreateFolder()

    @OneExecution
    fun showLimitForFolders()

    @AddToEndSingle
    fun updateExitConfirmationRequired(isRequired: Boolean)
}
