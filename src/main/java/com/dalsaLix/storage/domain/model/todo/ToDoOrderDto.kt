/*
 * Pairs a task id with its index in an ordering.
 */
package com.dalsaLix.storage.domain.model.todo

data class ToDoOrderDto(
    val index: Int,
    val taskId: String
)
