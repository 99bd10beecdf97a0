/*
 * Diffs mini-app list nodes: bot entries are matched by bot username and compared with their own
 * content check, while every other node is matched by class and compared with equals.
 */
package com.dalsaLix.ui.mini_apps.all.adapter

import androidx.recyclerview.widget.DiffUtil
import com.chad.library.adapter.base.entity.node.BaseNode
import com.dalsaLix.model.mini_apps.MiniAppItem

class MiniAppsDiffCallback : DiffUtil.ItemCallback<BaseNode>() {

    override fun areItemsTheSame(oldItem: BaseNode, newItem: BaseNode): Boolean {
        return if (oldItem is MiniAppItem.Data && newItem is MiniAppItem.Data) {
            oldItem.botUsername == newItem.botUsername
        } else {
            // Any two non-bot nodes of the same class, such as two state items, count as one slot,
            // so a change shows as a content update instead of a remove and insert.
            oldItem::class.java == newItem::class.java
        }
    }

    override fun areContentsTheSame(oldItem: BaseNode, newItem: BaseNode): Boolean {
        return if (oldItem is MiniAppItem.Data && newItem is MiniAppItem.Data) {
            oldItem.areContentsTheSame(newItem)
        } else {
            oldItem == newItem
        }
    }
}
