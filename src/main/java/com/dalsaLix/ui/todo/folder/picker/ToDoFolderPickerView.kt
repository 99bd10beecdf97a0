/*
 * Declares the picker sheet's commands: the list redraw is kept for a view that attaches later,
 * while a pick or a delete prompt runs only once.
 */
package com.dalsaLix.ui.todo.folder.picker

import com.dalsaLix.storage.domain.model.todo.ToDoFolder
import com.dalsaLix.ui.base.mvp.base.BaseView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution

/**
 * The folder picker sheet.
 */
interface ToDoFolderPickerView : BaseView {

    @AddToEndSingle
    fun updateList()

    @OneExecution
    fun chooseFolder(folder: ToDoFolder)

    @OneExecution
    fun showConfirmationDeleteFolder(folder: ToDoFolder)
}
