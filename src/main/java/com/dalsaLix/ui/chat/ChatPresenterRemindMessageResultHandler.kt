package com.dalsaLix.ui.chat

import com.dalsaLix.common.IdFabric
import com.dalsaLix.fork.enums.ToDoQuickReminderType
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.mapper.todo.mapToId
import com.dalsaLix.storage.data.network.model.error.firebase.ToDoErrorStatus
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.model.todo.ToDoTask
import com.dalsaLix.utils.helper.ToDoHelper
import java.time.LocalDateTime
import java.time.ZoneId
import org.telegram.messenger.LocaleController
import org.telegram.messenger.R

class ChatPresenterRemindMessageResultHandler(
    private val inlinedTask: ToDoTask,
    private val presenter: ChatPresenter
) : Function1<Result<*>, Unit> {

    override fun invoke(result: Result<*>) {
        // The success branch reads the returned task's folder; a folder with isOwn false needs a
        // non-null mapToId, or the !! throws.
        when (result) {
            is Result.Success -> {
                (result.data as ToDoTask).folder?.let { folder ->
                    if (!folder.isOwn) ToDoHelper.getFolder(folder.mapToId()!!)
                }

                // The reminder type comes from the captured task, which must have a reminder or
                // the !! throws.
                AnalyticsManager.trackEvent(
                    AnalyticsEvent.TodoReminderCreated(
                        ToDoQuickReminderType.detectReminderType(
                            inlinedTask.reminder!!
                        ).rawStringValueForAnalyticsEvent()
                    )
                )

                // The returned task must carry date, time and reminder: a null reminder throws at
                // !!, and LocalDateTime.of needs both date and time.
                val data = result.data as ToDoTask
                // The fire time is date plus time in the system zone minus the reminder interval
                // in its unit. For example, 10:00 with a 15-minute reminder gives 09:45, which is
                // passed to formatDateTime as epoch seconds.
                presenter.viewState.showSuccessTaskCreated(
                    presenter.resourceManager.getString(
                        R.string.todo_reminder_created_toast,
                        LocaleController.formatDateTime(
                            LocalDateTime.of(
                                data.date,
                                data.time
                            ).atZone(ZoneId.systemDefault())
                                .minus(data.reminder!!.interval.toLong(), data.reminder!!.unit)
                                .toInstant().epochSecond,
                            true
                        )
                    ),
                    result.data as ToDoTask
                )
            }

            is Result.Error -> {
                // As with task creation, the limit status opens a dialog in place of a bulletin.
                if (result.error.status == ToDoErrorStatus.TASK_CREATION_LIMIT_EXCEEDED) {
                    presenter.viewState.showLimitReachedDialog(IdFabric.CustomType.TODO_TASKS_LIMIT)
                } else {
                    presenter.viewState.showErrorBulletin(result, presenter.resourceManager)
                }
            }

            else -> {}
        }
    }
}
