package com.dalsaLix.fork.recycler.item.common

/**
 * Source of a [com.dalsaLix.fork.recycler.SimpleRecyclerAdapter]'s rows: the adapter asks for the
 * whole list again on every update.
 */
interface AdapterDelegate {
    fun fillItems(items: MutableList<SimpleItem>)
}
