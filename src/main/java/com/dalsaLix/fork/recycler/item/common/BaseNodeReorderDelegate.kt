package com.dalsaLix.fork.recycler.item.common

import com.chad.library.adapter.base.entity.node.BaseNode

/**
 * Told when a node of a node adapter is dropped onto the place of another.
 */
interface BaseNodeReorderDelegate {
    fun onReorder(fromItem: BaseNode, toItem: BaseNode)
}
