package com.dalsaLix.fork.enums

import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.storage.data.utils.extentions.ITitleProvider
import com.dalsaLix.storage.domain.model.todo.ToDoTaskReminder
import java.time.temporal.ChronoUnit
import org.telegram.messenger.LocaleController
import org.telegram.messenger.R

/**
 * Quick choices for how long before a task its reminder fires. CUSTOM is last and opens the
 * picker.
 */
enum class ToDoQuickReminderType(
	val interval: Int,
	val unit: ChronoUnit,
) : ITitleProvider {
	MINUTES_15(15, ChronoUnit.MINUTES),
	MINUTES_30(30, ChronoUnit.MINUTES),
	HOUR_1(1, ChronoUnit.HOURS),
	DAY_1(1, ChronoUnit.DAYS),
	CUSTOM(0, ChronoUnit.MINUTES);

	override val title: String
		get() = when (this) {
			MINUTES_15, MINUTES_30 -> LocaleController.formatPluralString("todo_reminder_minute", interval)
			HOUR_1 -> LocaleController.formatPluralString("todo_reminder_hour", interval)
			DAY_1 -> LocaleController.formatPluralString("todo_reminder_day", interval)
			CUSTOM -> forkString(R.string.schedule_todo_option_reminder)
		}

	fun rawStringValueForAnalyticsEvent(): String = name.lowercase()

	companion object {
		@JvmStatic
		fun valueByIndex(index: Int): ToDoQuickReminderType = entries[index]

		/** The quick choice with this interval and unit, else CUSTOM. */
		@JvmStatic
		fun detectReminderType(reminder: ToDoTaskReminder): ToDoQuickReminderType =
			entries.firstOrNull { it != CUSTOM && it.interval == reminder.interval && it.unit == reminder.unit } ?: CUSTOM
	}
}
