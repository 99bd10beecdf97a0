package com.dalsaLix.ui.todo.folder.adapter

import androidx.recyclerview.widget.DiffUtil
import com.chad.library.adapter.base.entity.node.BaseNode
import com.dalsaLix.model.todo.ToDoItem

/**
 * Task rows match by task id, so an edited task updates in place; any other node matches a node
 * of the same class.
 */
class ToDoFolderDiffCallback : DiffUtil.ItemCallback<BaseNode>() {

    override fun areItemsTheSame(oldItem: BaseNode, newItem: BaseNode): Boolean {
        return if (oldItem is ToDoItem.Data && newItem is ToDoItem.Data) {
            oldItem.id == newItem.id
        } else {
            oldItem::class.java == newItem::class.java
        }
    }

    override fun areContentsTheSame(oldItem: BaseNode, newItem: BaseNode): Boolean {
        return if (oldItem is ToDoItem.Data && newItem is ToDoItem.Data) {
            oldItem == newItem
        } else {
            oldItem == newItem
        }
    }
}
