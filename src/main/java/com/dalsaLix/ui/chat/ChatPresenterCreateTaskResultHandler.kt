/*
 * Handles the result of creating a task from a message's context menu. On success it tracks a
 * creation analytics event built from the captured task, then shows the created task taken from
 * the result data. On error, a task-limit status opens the limit dialog, and every other error
 * becomes a bulletin. Other result kinds are ignored.
 */
package com.dalsaLix.ui.chat

import com.dalsaLix.common.IdFabric
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.network.model.error.firebase.ToDoErrorStatus
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent.TodoTaskCreated.Companion.TodoTaskCreatedSource
import com.dalsaLix.storage.domain.model.todo.ToDoTask
import org.telegram.messenger.R

class ChatPresenterCreateTaskResultHandler(
    private val inlinedTask: ToDoTask,
    private val presenter: ChatPresenter
) : Function1<Result<*>, Unit> {

    override fun invoke(result: Result<*>) {
        when (result) {
            is Result.Success -> {
                // The date, time and reminder flags are taken from the task as it was built before
                // sending, not from the returned one. The second argument is always false.
                AnalyticsManager.trackEvent(
                    AnalyticsEvent.TodoTaskCreated(
                        TodoTaskCreatedSource.MESSAGE_CONTEXT_MENU,
                        false,
                        inlinedTask.date != null,
                        inlinedTask.time != null,
                        inlinedTask.reminder != null,
                        inlinedTask.folder
                    )
                )
                presenter.viewState.showSuccessTaskCreated(
                    forkString(R.string.todo_create_task_success_message),
                    result.data as ToDoTask
                )
            }

            is Result.Error -> {
                // The creation-limit status gets its own dialog in place of the generic error
                // bulletin.
                if (result.error.status == ToDoErrorStatus.TASK_CREATION_LIMIT_EXCEEDED) {
                    presenter.viewState.showLimitReachedDialog(IdFabric.CustomType.TODO_TASKS_LIMIT)
                } else {
                    presenter.viewState.showErrorBulletin(
                        error = result,
                        resourceManager = presenter.resourceManager
                    )
                }
            }

            else -> {}
        }
    }
}
