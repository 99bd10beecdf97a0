/*
 * Models to-do list entries as a sealed hierarchy of a filled Data row and a task-less
 * Placeholder.
 */
package com.dalsaLix.model.todo

import com.dalsaLix.model.common.NoChildNode
import com.dalsaLix.storage.domain.model.todo.ToDoTask
import com.dalsaLix.storage.domain.model.todo.ToDoTaskReminder
import com.dalsaLix.storage.domain.model.todo.ToDoTaskStatus

sealed class ToDoItem : NoChildNode() {
    /**
     * Data-class equality and hashing compare all twelve fields, so changing only the reorder flag
     * yields an unequal item.
     */
    data class Data(
        val task: ToDoTask,
        val status: ToDoTaskStatus,
        val statusColor: Int?,
        val id: String,
        val name: String,
        val priorityName: String?,
        val priorityColor: Int?,
        val repeatName: String?,
        val description: String?,
        val dateTime: String?,
        val reminder: ToDoTaskReminder?,
        val isReorderModeEnabled: Boolean
    ) : ToDoItem()

    object Placeholder : ToDoItem()
}
