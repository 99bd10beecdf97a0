/*
 * Reacts to the result of deleting one task. On success it records analytics with the TASK_DETAILS
 * source and lets the presenter drop the task through notifyRemoveTask. On error it shows the
 * resolved message and puts the task back into the presenter's list at the index held in the
 * shared IntRef, so the shown rows match the list again. Loading does nothing.
 */
package com.dalsaLix.ui.todo.root

import com.dalsaLix.mapper.todo.mapToUi
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.mapper.todo.mapToId
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.model.todo.ToDoTask
import com.dalsaLix.utils.helper.ToDoHelper
import kotlin.jvm.internal.Ref

class DeleteTaskResultHandler(
    private val task: ToDoTask,
    private val presenter: ToDoRootPresenter,
    private val index: Ref.IntRef,
): Function1<Result<Unit>, Unit> {
    override fun invoke(it: Result<Unit>) {
        when (it) {
            is Result.Success -> {
                task.folder?.let { folder ->
                    if(!folder.isOwn) ToDoHelper.getFolder(folder.mapToId()!!)
                }
                AnalyticsManager.trackEvent(
                    AnalyticsEvent.TodoTaskDeleted(
                        AnalyticsEvent.TodoTaskDeleted.Companion.TodoTaskDeletedSource.TASK_DETAILS
                    )
                )
                presenter.notifyRemoveTask(task)
            }

            is Result.Error -> {
                presenter.viewState.showErrorBulletin(it.error.getMessage(presenter.resourceManager))
                // A negative index skips restoring the row. An empty list is rebuilt with
                // renderItems instead, because add at a nonzero index on an empty list would
                // throw.
                if (index.element >= 0) {
                    if (presenter.tasks.isEmpty()) {
                        presenter.tasks.add(task.mapToUi(presenter.resourceManager))
                        presenter.viewState.renderItems(presenter.tasks)
                    }
                    else {
                        presenter.tasks.add(index.element, task.mapToUi(presenter.resourceManager))
                        presenter.viewState.addItem(
                            index.element,
                            task.mapToUi(presenter.resourceManager)
                        )
                    }
                }
            }
            is Result.Loading -> Unit
        }
    }
}
