/*
 * Holds optional date, time, reminder, priority and repeat settings for creating a task; each is
 * nullable and none is validated here.
 */
package com.dalsaLix.model.todo

import com.dalsaLix.storage.domain.model.todo.ToDoPriority
import com.dalsaLix.storage.domain.model.todo.ToDoRepeat
import com.dalsaLix.storage.domain.model.todo.ToDoTaskReminder

import java.time.LocalDate
import java.time.LocalTime

class CreateTaskOptions(
    val date: LocalDate?,
    val time: LocalTime?,
    val reminder: ToDoTaskReminder?,
    val priority: ToDoPriority?,
    val repeat: ToDoRepeat?
)
