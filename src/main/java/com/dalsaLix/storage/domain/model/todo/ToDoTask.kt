/*
 * Immutable to-do task; date and time are separate optional parts, and priority and repeat default
 * to NONE.
 */
package com.dalsaLix.storage.domain.model.todo

import java.time.LocalDate
import java.time.LocalTime

/**
 * createdBy and isRepeatActive are private yet still count in equals and copy.
 */
data class ToDoTask(
    val status: ToDoTaskStatus,
    val id: String,
    val name: String,
    val description: String? = null,
    val date: LocalDate? = null,
    val time: LocalTime? = null,
    val folder: ToDoFolder? = null,
    val reminder: ToDoTaskReminder? = null,
    private val createdBy: String,
    val priority: ToDoPriority = ToDoPriority.NONE,
    val repeat: ToDoRepeat = ToDoRepeat.NONE,
    private val isRepeatActive: Boolean = false
)
