/*
 * Property delegate whose lazy value can be discarded: reset swaps in a fresh lazy, so the next
 * read runs init again.
 */
package com.dalsaLix.utils.extentions.delegate

import kotlin.reflect.KProperty

class ResettableLazy<T>(
    private val manager: ResettableLazyManager,
    private val init: () -> T
) : Resettable {

    @Volatile
    private var lazyHolder = makeInitBlock()

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
        return lazyHolder.getValue(thisRef, property)
    }

    override fun reset() {
        lazyHolder = makeInitBlock()
    }

    private fun makeInitBlock() = lazy {
        // Registration happens on each first read after a reset, so the manager only tracks
        // delegates that currently hold a value.
        manager.register(this)
        init()
    }
}

/**
 * Returns the value only if it was already computed, so reading it never triggers init.
 */
val <T> Lazy<T?>.valueOrNull: T? get() = if (isInitialized()) value else null
