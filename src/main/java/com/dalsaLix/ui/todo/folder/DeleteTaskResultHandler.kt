package com.dalsaLix.ui.todo.folder

import com.dalsaLix.mapper.todo.mapToUi
import com.dalsaLix.storage.data.mapper.todo.mapToId
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.todo.ToDoTask
import com.dalsaLix.storage.domain.utils.rx.event.DomainRxEvents
import com.dalsaLix.utils.helper.ToDoHelper

internal class DeleteTaskResultHandler(
    private val task: ToDoTask,
    private val presenter: ToDoFolderWithTasksPresenter,
    private val index: Int
): (Result<*>) -> Unit {

    override fun invoke(result: Result<*>) {
        if (result is Result.Success) {
            val taskFolder = task.folder
            if (taskFolder != null && !taskFolder.isOwn) {
                ToDoHelper.getFolder(taskFolder.mapToId()!!)
            }

            // The presenter receives this event too. handleRemoveTaskEvent finds no row when the
            // task was already removed locally, so nothing happens there.
            presenter.rxEventBus.publish(DomainRxEvents.ToDoRemoveTask(task.folder ?: presenter.folder, task))
        } else if (result is Result.Error) {
            presenter.viewState.showErrorBulletin(result.error.getMessage(presenter.resourceManager))
            if (index >= 0) {
                // An emptied list shows the empty-state node, so the whole list is re-rendered
                // instead of inserting one row.
                if (presenter.tasks.isEmpty()) {
                    presenter.tasks.add(task.mapToUi(presenter.resourceManager, presenter.isReorderModeEnabled))
                    presenter.viewState.renderItems(presenter.tasks)
                } else {
                    presenter.tasks.add(index, task.mapToUi(presenter.resourceManager, presenter.isReorderModeEnabled))
                    presenter.viewState.addItem(index, task.mapToUi(presenter.resourceManager, presenter.isReorderModeEnabled))

                    presenter.taskToScroll = task
                    presenter.handleTaskToScroll()
                }
            }
        }
    }
}
