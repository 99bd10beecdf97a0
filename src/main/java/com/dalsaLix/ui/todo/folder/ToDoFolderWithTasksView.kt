/*
 * Declares the to-do folder screen's commands for Moxy. renderItems and showRefreshing are
 * AddToEndSingle, so the last list and refresh flag are redrawn on a re-created view. Row edits,
 * scrolling, the editor, load-more signals, dialogs and bulletins are OneExecution and are
 * delivered once.
 */
package com.dalsaLix.ui.todo.folder

import com.chad.library.adapter.base.entity.node.BaseNode
import com.dalsaLix.model.dialog.DialogModel
import com.dalsaLix.storage.domain.model.todo.ToDoTask
import com.dalsaLix.ui.base.mvp.base.BaseView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution

/**
 * What the presenter asks of its screen.
 */
interface ToDoFolderWithTasksView : BaseView {

    @OneExecution
    fun changeReorderMode(enabled: Boolean)

    @AddToEndSingle
    fun renderItems(items: List<BaseNode>)

    @OneExecution
    fun scrollTo(index: Int)

    @OneExecution
    fun updateItem(position: Int, item: BaseNode)

    @OneExecution
    fun removeItem(position: Int, item: BaseNode)

    @OneExecution
    fun addItem(position: Int, item: BaseNode)

    @OneExecution
    fun openTaskEditor(task: ToDoTask)

    /**
     * Only the latest value is kept, so true followed by false leaves false for a new view.
     */
    @AddToEndSingle
    fun showRefreshing(show: Boolean)

    @OneExecution
    fun onLoadMoreItems(items: List<BaseNode>)

    @OneExecution
    fun onLoadMoreComplete()

    @OneExecution
    fun onLoadMoreError()

    @OneExecution
    fun resetLoadMore()

    @OneExecution
    fun showConfirmRemoveTask(model: DialogModel, task: ToDoTask)

    @OneExecution
    fun showTaskStatusChangedBulletin(text: String, task: ToDoTask, index: Int)

    @OneExecution
    fun showUndoBulletinForDeletingTask(text: String, task: ToDoTask)

    @OneExecution
    fun hideBulletin(isResetDelayedAction: Boolean)
}
