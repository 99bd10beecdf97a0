package com.dalsaLix.ui.chat

import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.mapper.todo.mapToId
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent.TodoTaskDeleted.Companion.TodoTaskDeletedSource
import com.dalsaLix.storage.domain.model.todo.ToDoTask
import com.dalsaLix.utils.helper.ToDoHelper

class ChatPresenterDeleteTaskResultHandler(
    private val inlinedTask: ToDoTask,
    private val presenter: ChatPresenter
) : Function1<Result<*>, Unit> {

    override fun invoke(result: Result<*>) {
        when (result) {
            is Result.Success -> {
                // A null folder skips this step. For a folder with isOwn false, mapToId must
                // return non-null or the !! throws.
                inlinedTask.folder?.let { folder ->
                    if (!folder.isOwn) ToDoHelper.getFolder(folder.mapToId()!!)
                }
                // The event source is always TASK_DETAILS, fixed here whatever screen started the
                // deletion.
                AnalyticsManager.trackEvent(
                    AnalyticsEvent.TodoTaskDeleted(
                        TodoTaskDeletedSource.TASK_DETAILS
                    )
                )
            }

            is Result.Error -> presenter.viewState.showErrorBulletin(
                error = result,
                resourceManager = presenter.resourceManager
            )

            else -> {}
        }
    }
}
