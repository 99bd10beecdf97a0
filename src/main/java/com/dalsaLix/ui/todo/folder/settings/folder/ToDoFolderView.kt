/*
 * Declares the folder screen's commands. The list, title and save-item state keep only their
 * latest call for a view that attaches later, while link, hint and limit messages run once.
 */
package com.dalsaLix.ui.todo.folder.settings.folder

import com.dalsaLix.storage.domain.model.todo.ToDoInviteLink
import com.dalsaLix.ui.base.mvp.base.BaseView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution

/**
 * What the presenter asks of its screen.
 */
interface ToDoFolderView : BaseView {

    @AddToEndSingle
    fun updateList()

    @AddToEndSingle
    fun updateTitle(title: String)

    @OneExecution
    fun onCreateLinkSuccess(link: ToDoInviteLink)

    @OneExecution
    fun showSaveHint(message: String)

    @OneExecution
    fun showFoldersLimitsExceeded()

    @OneExecution
    fun showToDoLimitsExceeded()

    @OneExecution
    fun copyInviteLink(inviteLink: ToDoInviteLink)

    @OneExecution
    fun qrcodeInviteLink(inviteLink: ToDoInviteLink)

    /**
     * A reattaching view gets the last animated flag that was passed.
     */
    @AddToEndSingle
    fun updateSaveItem(animated: Boolean)
}
