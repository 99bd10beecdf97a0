/*
 * Drives the screen where a new task's date, time, reminder, priority and repeat are edited before
 * they are handed back. The five values start as copies of the incoming options. Each setter
 * changes one value, may clear the reminder, and re-renders the whole five-row list from
 * buildItems. Time counts only once a date exists, and the reminder only once both date and time
 * exist; checkReminder rejects reminders that would fire too soon. Close and apply compare the
 * edited values with the incoming ones, so an unchanged screen just finishes.
 */
package com.dalsaLix.ui.todo.schedule

import com.dalsaLix.fork.enums.ToDoQuickReminderType
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.ui.dialog.ToDoTaskReminderPickerBottomSheet
import com.dalsaLix.mapper.todo.mapToName
import com.dalsaLix.model.common.OptionsIconItem
import com.dalsaLix.model.todo.CreateTaskOptions
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.utils.extentions.shift
import com.dalsaLix.storage.data.utils.time.TimeController
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.model.todo.ToDoPriority
import com.dalsaLix.storage.domain.model.todo.ToDoRepeat
import com.dalsaLix.storage.domain.model.todo.ToDoTaskReminder
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.ui.base.mvp.base.BasePresenter
import com.dalsaLix.utils.formatter.DateFormatter
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import moxy.InjectViewState
import org.telegram.messenger.R

@InjectViewState
class ToDoScheduleOptionsPresenter(
    private val createTaskOptions: CreateTaskOptions?,
    private val resourceManager: ResourceManager,
) : BasePresenter<ToDoScheduleOptionsView>() {

    /**
     * Both formatters use patterns from DateFormatter in the device's default locale. The date,
     * time and reminder subtitles all share them.
     */
    private val toDoTaskDateFormatter: DateTimeFormatter =
        DateTimeFormatter.ofPattern(DateFormatter.DateType.DATE_DOTS.format, Locale.getDefault())

    private val toDoTaskTimeFormatter: DateTimeFormatter =
        DateTimeFormatter.ofPattern(DateFormatter.DateType.ONLY_TIME.format, Locale.getDefault())

    /**
     * These are editable copies; a null createTaskOptions leaves all five fields empty.
     */
    private var toDoTaskDate: LocalDate? = createTaskOptions?.date

    private var toDoTaskTime: LocalTime? = createTaskOptions?.time

    private var toDoTaskReminder: ToDoTaskReminder? = createTaskOptions?.reminder

    private var toDoPriority: ToDoPriority? = createTaskOptions?.priority

    private var toDoRepeat: ToDoRepeat? = createTaskOptions?.repeat

    fun onCloseClick() {
        // Changes are judged by value, so setting a field back to its original value lets the
        // screen close without asking. With null createTaskOptions, every left side is null, so
        // the screen finishes only while all five fields are still null.
        if (createTaskOptions?.date == toDoTaskDate &&
            createTaskOptions?.time == toDoTaskTime &&
            createTaskOptions?.reminder == toDoTaskReminder &&
            createTaskOptions?.priority == toDoPriority &&
            createTaskOptions?.repeat == toDoRepeat
        ) {
            viewState.finishScreen()
        } else {
            viewState.showConfirmationCloseDialog()
        }
    }

    fun onApplyClick() {
        if (createTaskOptions?.date == toDoTaskDate &&
            createTaskOptions?.time == toDoTaskTime &&
            createTaskOptions?.reminder == toDoTaskReminder &&
            createTaskOptions?.priority == toDoPriority &&
            createTaskOptions?.repeat == toDoRepeat
        ) {
            viewState.finishScreen()
        } else {
            // A time without a date, and a reminder without both date and time, are dropped here.
            // For example, clearing the date after picking 10:00 sends a null time, because
            // setting the date does not clear the time.
            viewState.onApply(
                CreateTaskOptions(
                    toDoTaskDate,
                    if (isToDoTaskTimeItemEnabled()) toDoTaskTime else null,
                    if (isToDoTaskReminderItemEnabled()) toDoTaskReminder else null,
                    toDoPriority,
                    toDoRepeat
                )
            )

            // The flags follow the same enablement rules, so they describe what was sent rather
            // than the raw fields.
            AnalyticsManager.trackEvent(
                AnalyticsEvent.TodoCreateTaskOptionsApplied(
                    isDateSet = toDoTaskDate != null,
                    isTimeSet = toDoTaskTime != null && isToDoTaskTimeItemEnabled(),
                    isRemindSet = isToDoTaskReminderItemEnabled() && toDoTaskReminder != null
                )
            )

            viewState.finishScreen()
        }
    }

    fun onShowDateOptionsClick() {
        if (toDoTaskDate != null) {
            viewState.showOptionsForDate()
        }
    }

    fun onShowTimeOptionsClick() {
        if (toDoTaskTime != null) {
            viewState.showOptionsForTime()
        }
    }

    fun onShowReminderOptionsClick() {
        if (toDoTaskReminder != null) {
            viewState.showOptionsForReminder()
        }
    }

    fun onSetPriorityOptionsClick() {
        // NONE is treated like null here, matching the unchecked state this row gets in
        // buildItems.
        if (toDoPriority != null && toDoPriority != ToDoPriority.NONE) {
            viewState.showOptionsForPriority()
        }
    }

    fun onSetRepeatOptionsClick() {
        if (toDoRepeat != null && toDoRepeat != ToDoRepeat.NONE) {
            viewState.showOptionsForRepeat()
        }
    }

    fun onSetDateClick() {
        // The picker opens on the chosen date, or on today from TimeController when no date is
        // set.
        viewState.showDatePicker(toDoTaskDate ?: TimeController.localDateNow())
    }

    fun onSetTimeClick() {
        // Without a date the time row is disabled, so a tap shakes the date row instead of opening
        // a picker.
        if (isToDoTaskTimeItemEnabled()) viewState.showTimePicker(toDoTaskTime ?: LocalTime.now())
        else viewState.shakeDate()
    }

    fun onSetReminderClick() {
        // Missing prerequisites are pointed out one at a time, date first. Once date and time both
        // exist, the quick reminder dialog opens.
        when {
            isToDoTaskReminderItemEnabled() -> {
                viewState.showQuickSetReminderDialog()
            }

            toDoTaskDate == null -> {
                viewState.shakeDate()
            }

            toDoTaskTime == null -> {
                viewState.shakeTime()
            }
        }
    }

    fun onSetCustomReminderClick() {
        // Missing parts fall back to today and the current time, so the picker always gets a full
        // moment in the system zone.
        val dateTime = LocalDateTime.of(
            toDoTaskDate ?: TimeController.localDateNow(),
            toDoTaskTime ?: LocalTime.now(),
        ).atZone(ZoneId.systemDefault())

        viewState.showReminderPicker(dateTime, toDoTaskReminder)
    }

    fun onSetPriorityClick() {
        viewState.showPriorityPicker()
    }

    fun onSetRepeatClick() {
        viewState.showRepeatPicker(toDoRepeat ?: ToDoRepeat.NONE)
    }

    fun setToDoTaskDate(toDoTaskDate: LocalDate?) {
        this.toDoTaskDate = toDoTaskDate

        // Changing the date re-validates the kept reminder. A cleared date or a reminder that is
        // now too soon drops it, and the too-soon case also shows an error bulletin.
        if (!checkReminder(toDoTaskReminder)) {
            toDoTaskReminder = null
        }

        viewState.render(buildItems())
    }

    fun setToDoTaskTime(toDoTaskTime: LocalTime?) {
        this.toDoTaskTime = toDoTaskTime

        // This is the same re-validation as for the date: moving the time can make the reminder's
        // moment too soon.
        if (!checkReminder(toDoTaskReminder)) {
            toDoTaskReminder = null
        }

        viewState.render(buildItems())
    }

    fun setToDoTaskReminder(
        newToDoTaskReminder: ToDoTaskReminder?,
        reminderType: ToDoQuickReminderType? = null,
    ) {
        // A null reminder clears the field. The checks below then find nothing to store, so no
        // analytics event is sent.
        if (newToDoTaskReminder == null) {
            toDoTaskReminder = null
            viewState.render(buildItems())
        }

        // Without both date and time, a non-null reminder is ignored and nothing re-renders.
        if (toDoTaskDate == null || toDoTaskTime == null) return

        if (!checkReminder(newToDoTaskReminder)) {
            toDoTaskReminder = null
            viewState.render(buildItems())
            return
        }

        toDoTaskReminder = newToDoTaskReminder
        viewState.render(buildItems())

        // The analytics event fires only for a stored reminder that was chosen with a quick type.
        reminderType?.let {
            AnalyticsManager.trackEvent(
                AnalyticsEvent.TodoCreateTaskRemindOptionSelected(
                    it.rawStringValueForAnalyticsEvent()
                )
            )
        }
    }

    fun setToDoTaskPriority(newToDoPriority: ToDoPriority?) {
        toDoPriority = newToDoPriority
        viewState.render(buildItems())
    }

    fun setToDoTaskRepeat(newToDoRepeat: ToDoRepeat?) {
        toDoRepeat = newToDoRepeat
        viewState.render(buildItems())
    }

    override fun onFirstViewAttach() {
        viewState.render(buildItems())

        AnalyticsManager.trackEvent(AnalyticsEvent.TodoCreateTaskOptionsOpened)
    }

    /**
     * The list always has five rows in a fixed order: date, time, reminder, priority, repeat, and
     * only the last has no divider. The enabled flags come from the same helpers that gate the
     * click handlers.
     */
    private fun buildItems(): List<OptionsIconItem> = buildList {
        add(
            OptionsIconItem(
                title = resourceManager.getString(R.string.schedule_todo_option_date),
                subtitle = getDate(),
                icon = R.drawable.fork_ic_calendar,
                showDivider = true,
                isEnabled = true,
                isChecked = toDoTaskDate != null,
                iconSize = OPTION_ICON_SIZE,
            )
        )

        add(
            OptionsIconItem(
                title = resourceManager.getString(R.string.schedule_todo_option_time),
                subtitle = getTime(),
                icon = R.drawable.fork_ic_time,
                showDivider = true,
                isEnabled = isToDoTaskTimeItemEnabled(),
                isChecked = toDoTaskTime != null,
                iconSize = OPTION_ICON_SIZE,
            )
        )

        add(
            OptionsIconItem(
                title = resourceManager.getString(R.string.schedule_todo_option_reminder),
                subtitle = getReminder(),
                icon = R.drawable.fork_ic_reminder,
                showDivider = true,
                isEnabled = isToDoTaskReminderItemEnabled(),
                isChecked = toDoTaskReminder != null,
                iconSize = OPTION_ICON_SIZE,
            )
        )

        add(
            OptionsIconItem(
                title = resourceManager.getString(R.string.schedule_todo_option_priority),
                subtitle = toDoPriority?.mapToName(true) ?: forkString(R.string.todo_priority_none),
                icon = R.drawable.fork_ic_flag_25,
                showDivider = true,
                isEnabled = true,
                isChecked = toDoPriority != null && toDoPriority != ToDoPriority.NONE,
                iconSize = OPTION_ICON_SIZE,
            )
        )

        add(
            OptionsIconItem(
                title = resourceManager.getString(R.string.schedule_todo_option_repeat),
                subtitle = toDoRepeat?.mapToName(true) ?: forkString(R.string.todo_repeat_none),
                icon = R.drawable.fork_ic_repeat_25,
                showDivider = false,
                isEnabled = true,
                isChecked = toDoRepeat != null && toDoRepeat != ToDoRepeat.NONE,
                iconSize = OPTION_ICON_SIZE,
            )
        )
    }

    // A reminder is valid only if it fires no earlier than the allowed minimum time
    private fun checkReminder(newToDoTaskReminder: ToDoTaskReminder?): Boolean {
        // Any missing part fails validation without a bulletin. This is how clearing the date or
        // time also clears the reminder.
        if (toDoTaskDate == null ||
            toDoTaskTime == null ||
            newToDoTaskReminder == null
        ) {
            return false
        }

        // The task moment in the system zone is shifted by the reminder's interval and unit to get
        // the moment the reminder fires.
        val toDoTaskReminderDateTime = LocalDateTime.of(
            toDoTaskDate!!,
            toDoTaskTime!!,
        ).atZone(ZoneId.systemDefault()).shift(
            false,
            newToDoTaskReminder.interval.toLong(),
            newToDoTaskReminder.unit,
        )

        // The cutoff is the minimum moment held by the reminder picker sheet, so the presenter and
        // the picker share one limit.
        if (toDoTaskReminderDateTime.isBefore(
                ToDoTaskReminderPickerBottomSheet.tooSoonDateTime.atZone(ZoneId.systemDefault())
            )
        ) {
            viewState.showErrorBulletin(forkString(R.string.todo_task_too_soon_tooltip))
            return false
        }

        return true
    }

    private fun getTime(): String = toDoTaskTime?.format(toDoTaskTimeFormatter)
        ?: resourceManager.getString(R.string.schedule_todo_option_none)

    private fun getDate(): String = toDoTaskDate?.format(toDoTaskDateFormatter)
        ?: resourceManager.getString(R.string.schedule_todo_option_none)

    /**
     * Formats the reminder's moment as date, then time. For example, a 10:00 task with a 30-minute
     * reminder shows its date followed by ", 09:30".
     */
    private fun getReminder(): String = getToDoTaskReminderDateTime()?.let {
        "${it.format(toDoTaskDateFormatter)}, " +
            it.format(toDoTaskTimeFormatter)
    } ?: forkString(R.string.schedule_todo_option_none)

    /**
     * Each elvis returns null as soon as date, time or reminder is missing. The interval is
     * subtracted in the reminder's unit, so a task at 00:10 with a 30-minute reminder gives 23:40
     * on the previous day.
     */
    private fun getToDoTaskReminderDateTime(): LocalDateTime? {
        return LocalDateTime.of(
            toDoTaskDate ?: return null,
            toDoTaskTime ?: return null,
        ).minus((toDoTaskReminder?.interval ?: return null).toLong(), toDoTaskReminder?.unit)
    }

    private fun isToDoTaskTimeItemEnabled(): Boolean = toDoTaskDate != null

    /**
     * This is the same rule used by the reminder row's enabled flag and by the apply filter.
     */
    private fun isToDoTaskReminderItemEnabled(): Boolean {
        return toDoTaskDate != null && toDoTaskTime != null
    }

    companion object {

        /**
         * One icon size is shared by all five rows.
         */
        private const val OPTION_ICON_SIZE = 25
    }
}
