/*
 * Describes an action on one task; Delete also carries an index, while ChangeStatus holds only the
 * task.
 */
package com.dalsaLix.model.todo

import com.dalsaLix.storage.domain.model.todo.ToDoTask

sealed class ToDoTaskAction(val task: ToDoTask) {
    class Delete(task: ToDoTask, val index: Int) : ToDoTaskAction(task)
    class ChangeStatus(task: ToDoTask) : ToDoTaskAction(task)
}
