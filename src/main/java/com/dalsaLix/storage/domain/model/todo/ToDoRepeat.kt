/*
 * Repeat rules a task can carry.
 */
package com.dalsaLix.storage.domain.model.todo

enum class ToDoRepeat {
    NONE,
    DAILY,
    WEEKLY,
    MONTHLY,
    YEARLY,
    WEEKDAYS,
    WEEKENDS;

    companion object {
        /**
         * Ignores letter case; null or unknown text falls back to NONE.
         */
        fun fromRaw(raw: String?): ToDoRepeat =
            entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: NONE
    }
}
