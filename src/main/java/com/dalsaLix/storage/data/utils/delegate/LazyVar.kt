/*
 * Property delegate that runs init on the first read and caches the result. A write replaces the
 * cached value and also passes it to the optional setter, so a write before any read means init
 * never runs.
 */
package com.dalsaLix.storage.data.utils.delegate

import kotlin.reflect.KProperty

class LazyVar<T>(private val init: () -> T, private val setter: ((T) -> Unit)? = null) {
    /**
     * A private sentinel marks the unread state, so a null returned by init is still cached.
     */
    private var internalValue: Any? = Uninitialized

    @Suppress("UNCHECKED_CAST")
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
        return if (internalValue !== Uninitialized) {
            internalValue as T
        } else init().also { internalValue = it }
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        internalValue = value
        setter?.invoke(value)
    }

    private object Uninitialized
}
