package com.dalsaLix.fork.recycler.item.common

/**
 * Told when a row that can be reordered is dropped onto the place of another.
 */
interface ReorderDelegate {
    fun onReorder(fromItem: SimpleItem, toItem: SimpleItem)
}
