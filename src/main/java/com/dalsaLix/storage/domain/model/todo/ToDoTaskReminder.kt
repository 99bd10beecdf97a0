/*
 * Reminder offset given as an interval count of a ChronoUnit.
 */
package com.dalsaLix.storage.domain.model.todo

import java.time.temporal.ChronoUnit

data class ToDoTaskReminder(
    val interval: Int,
    val unit: ChronoUnit,
    val useDescription: Boolean = false,
)
