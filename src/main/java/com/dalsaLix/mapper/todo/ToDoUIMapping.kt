/*
 * Maps to-do tasks, folders, priorities and repeat modes to display strings and colors. Task
 * mapping formats whichever of date and time is set and picks a due-date color relative to today
 * from TimeController. It hands priority, repeat and description text to the helpers below, which
 * take labels from forkString and colors from ResourceManager or themed keys.
 */
package com.dalsaLix.mapper.todo

import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.toThemedColor
import com.dalsaLix.model.todo.ToDoItem
import com.dalsaLix.storage.data.utils.time.TimeController
import com.dalsaLix.storage.domain.model.todo.SmartFolder
import com.dalsaLix.storage.domain.model.todo.ToDoFolder
import com.dalsaLix.storage.domain.model.todo.ToDoPriority
import com.dalsaLix.storage.domain.model.todo.ToDoRepeat
import com.dalsaLix.storage.domain.model.todo.ToDoTask
import com.dalsaLix.storage.domain.model.todo.ToDoTasks
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.utils.extentions.common.removeLinkTags
import com.dalsaLix.utils.formatter.DateFormatter
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.Theme
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * DateTimeFormatter is immutable, so one shared instance serves every call.
 */
val toDoTaskDateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern(DateFormatter.DateType.DATE_DOTS.format)

val toDoTaskTimeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern(DateFormatter.DateType.ONLY_TIME.format)

private val toDoTaskDateTimeFormatter = DateTimeFormatter.ofPattern(DateFormatter.DateType.DATE_DOTS_AND_TIME.format)

/**
 * Returns a new mutable list in task order and passes the reorder flag to every row.
 */
fun ToDoTasks.mapToUi(resourceManager: ResourceManager, isReorderModeEnabled: Boolean): List<ToDoItem.Data> =
    tasks.mapTo(mutableListOf()) {
        it.mapToUi(resourceManager, isReorderModeEnabled)
    }

/**
 * Same as the overload above, with reorder mode left off.
 */
fun ToDoTasks.mapToUi(resourceManager: ResourceManager): List<ToDoItem.Data> =
    tasks.mapTo(mutableListOf()) {
        it.mapToUi(resourceManager)
    }

fun ToDoTask.mapToUi(resourceManager: ResourceManager, isReorderModeEnabled: Boolean = false): ToDoItem.Data {
    // Both date and time give the combined pattern, either one alone gives its own pattern, and
    // neither gives null.
    val dateTime = when {
        date != null && time != null -> LocalDateTime.of(date, time).run {
            // withLocale returns a copy, so the shared formatter stays unchanged while each call
            // uses the current default locale.
            toDoTaskDateTimeFormatter
                .withLocale(Locale.getDefault())
                .format(this)
        }

        date != null -> toDoTaskDateFormatter
            .withLocale(Locale.getDefault())
            .format(date)

        time != null -> toDoTaskTimeFormatter
            .withLocale(Locale.getDefault())
            .format(time)

        else -> null
    }

    return ToDoItem.Data(
        task = this,
        status = status,
        statusColor = date?.toToDoStatusColor(),
        id = id,
        name = name,
        priorityName = priority.mapToName(),
        priorityColor = priority.mapToColor(resourceManager),
        repeatName = repeat.mapToShortName(),
        description = description?.let(::removeLinkTags),
        dateTime = dateTime,
        reminder = reminder,
        isReorderModeEnabled = isReorderModeEnabled
    )
}

/**
 * A date that is past or today yields red bold, tomorrow yields the archive background color, and
 * anything later yields a third theme color. If today is the 10th, the 9th and 10th are red, the
 * 11th gets the second color and the 12th the third.
 */
fun LocalDate.toToDoStatusColor(): Int {
    val today = TimeController.localDateNow()
    return when {
        isBefore(today) or isEqual(today) -> Theme.key_text_RedBold.toThemedColor()
        isEqual(today.plusDays(1)) -> Theme.key_chats_archiveBackground.toThemedColor()
        else -> Theme.key_stories_circle_closeFriends2.toThemedColor()
    }
}

/**
 * A smart folder shows its localized title, and any other folder shows its own name.
 */
fun ToDoFolder.displayName(resourceManager: ResourceManager) = smartFolder
    ?.getTitle(resourceManager)
    ?: name

/**
 * True for a date on or before today, and a task with no date is never counted.
 */
fun ToDoTask.containsInTodayFolder(): Boolean {
    val now = TimeController.localDateNow()

    return when {
        date?.isBefore(now) == true ||
                date?.isEqual(now) == true -> true

        else -> false
    }
}

/**
 * The TODAY smart folder gets its own alert text, and all other folders share the other one.
 */
fun ToDoFolder.getDeleteAlertMessage() =
    if (smartFolder == SmartFolder.TODAY)
        forkString(R.string.todo_folder_delete_alert_message_without_tasks)
    else
        forkString(R.string.todo_folder_delete_alert_message)

/**
 * A null priority is treated like NONE: both give the none label when shouldSkipNone is true, and
 * null otherwise.
 */
fun ToDoPriority?.mapToName(shouldSkipNone: Boolean = false): String? {
    return when (this) {
        ToDoPriority.LOW -> forkString(R.string.todo_priority_low)
        ToDoPriority.MEDIUM -> forkString(R.string.todo_priority_medium)
        ToDoPriority.HIGH -> forkString(R.string.todo_priority_high)
        ToDoPriority.NONE, null -> when {
            shouldSkipNone -> forkString(R.string.todo_priority_none)
            else -> null
        }
    }
}

fun ToDoPriority.mapToColor(
    resourceManager: ResourceManager,
    shouldSkipNone: Boolean = false
) = when (this) {
    ToDoPriority.LOW -> resourceManager.getColor(R.color.todo_priority_low)
    ToDoPriority.MEDIUM -> resourceManager.getColor(R.color.todo_priority_medium)
    // HIGH reads a themed color that follows the active theme, while LOW and MEDIUM use fixed
    // color resources.
    ToDoPriority.HIGH -> Theme.key_text_RedBold.toThemedColor()
    // NONE yields a color only when shouldSkipNone is true and null otherwise, so the result is
    // nullable.
    ToDoPriority.NONE -> when {
        shouldSkipNone -> resourceManager.getColor(R.color.todo_priority_none)
        else -> null
    }
}

/**
 * Gives full repeat labels, with null and NONE following the same shouldSkipNone rule as priority
 * names, but this flag has no default.
 */
fun ToDoRepeat?.mapToName(shouldSkipNone: Boolean) = when (this) {
    ToDoRepeat.DAILY -> forkString(R.string.todo_repeat_daily)
    ToDoRepeat.WEEKLY -> forkString(R.string.todo_repeat_weekly)
    ToDoRepeat.MONTHLY -> forkString(R.string.todo_repeat_monthly)
    ToDoRepeat.YEARLY -> forkString(R.string.todo_repeat_yearly)
    ToDoRepeat.WEEKDAYS -> forkString(R.string.todo_repeat_every_weekday)
    ToDoRepeat.WEEKENDS -> forkString(R.string.todo_repeat_every_weekend)
    ToDoRepeat.NONE, null -> when {
        shouldSkipNone -> forkString(R.string.todo_repeat_none)
        else -> null
    }
}

/**
 * Gives the short labels used in task rows, but NONE still maps to the same none label as the full
 * names.
 */
fun ToDoRepeat?.mapToShortName(shouldSkipNone: Boolean = false) = when (this) {
    ToDoRepeat.DAILY -> forkString(R.string.todo_repeat_short_daily)
    ToDoRepeat.WEEKLY -> forkString(R.string.todo_repeat_short_weekly)
    ToDoRepeat.MONTHLY -> forkString(R.string.todo_repeat_short_monthly)
    ToDoRepeat.YEARLY -> forkString(R.string.todo_repeat_short_yearly)
    ToDoRepeat.WEEKDAYS -> forkString(R.string.todo_repeat_short_every_weekday)
    ToDoRepeat.WEEKENDS -> forkString(R.string.todo_repeat_short_every_weekend)
    ToDoRepeat.NONE, null -> when {
        shouldSkipNone -> forkString(R.string.todo_repeat_none)
        else -> null
    }
}
