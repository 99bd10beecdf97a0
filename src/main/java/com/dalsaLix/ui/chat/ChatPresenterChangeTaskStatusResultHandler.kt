/*
 * Turns the outcome of a task status change into feedback on the presenter's view. A success shows
 * an info bulletin, but only when the task has a completed status. An error shows an error
 * bulletin built with the presenter's resourceManager. Any other result kind is ignored.
 */
package com.dalsaLix.ui.chat

import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.todo.ToDoTask
import org.telegram.messenger.R

class ChatPresenterChangeTaskStatusResultHandler(
    private val inlinedTask: ToDoTask,
    private val presenter: ChatPresenter
) : Function1<Result<*>, Unit> {

    override fun invoke(result: Result<*>) {
        when (result) {
            is Result.Success -> {
                // The status is read from the task captured at construction, not from the result
                // data, so a success that leaves the task not completed shows nothing.
                if (inlinedTask.status.isCompleted()) presenter.viewState.showInfoBulletin(forkString(R.string.todo_task_completed_toast))
            }

            is Result.Error -> presenter.viewState.showErrorBulletin(
                error = result,
                resourceManager = presenter.resourceManager
            )

            else -> {}
        }
    }
}
