/*
 * One page of to-do tasks with its paging counts.
 */
package com.dalsaLix.storage.domain.model.todo

data class ToDoTasks(
    val tasks: List<ToDoTask>,
    val page: Int,
    private val pageSize: Int,
    private val total: Int,
    val totalPages: Int
)
