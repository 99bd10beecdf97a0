package com.dalsaLix.storage.data.utils.delegate

import kotlin.reflect.KProperty

class LazyVar(private val init: () -> Any?, private val setter: ((Any?) -> Unit)? = null) {
    /**
     * A private sentinel rather than null marks "not computed", so a null result is cached and
     * init runs once.
     */
    private var internalValue: Any? = Uninitialized

    operator fun getValue(thisRef: Any?, property: KProperty<*>): Any? {
        return if (internalValue !== Uninitialized) {
            internalValue
        } else init().also { internalValue = it }
    }

    /**
     * Only explicit assignment reaches the setter; lazy initialisation never calls it.
     */
    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Any?) {
        internalValue = value
        setter?.invoke(value)
    }

    private object Uninitialized
}
