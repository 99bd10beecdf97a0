package com.dalsaLix.model.todo

import com.dalsaLix.storage.domain.model.todo.ToDoTask
import com.dalsaLix.storage.domain.model.todo.ToDoTaskStatus

/** The task marked done, or back in progress when it was done. */
fun ToDoTask.toggleStatus(): ToDoTask = copy(status = status.toggled())

/** The row of the task with its status toggled. */
fun ToDoItem.Data.toggleStatus(): ToDoItem.Data = copy(task = task.toggleStatus(), status = status.toggled())

private fun ToDoTaskStatus.toggled(): ToDoTaskStatus =
    if (isCompleted()) ToDoTaskStatus.IN_PROGRESS else ToDoTaskStatus.DONE
