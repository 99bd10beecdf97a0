package com.dalsaLix.storage.data.utils.extentions

import com.dalsaLix.storage.data.utils.delegate.LazyVar

/**
 * No synchronization: concurrent first access may run init more than once.
 */
fun <T> unsafeLazy(init: () -> T) = lazy(LazyThreadSafetyMode.NONE, init)

/**
 * Provide to enable lazy-creation and initialization.
 * Does not store in outer class variable
 * @see com.dalsaLix.storage.data.utils.delegate.LazyVar
 */
@Suppress("unused")
fun <T> lazyVar(init: () -> T) = LazyVar(init)

/**
 * Provide to enable lazy-creation and initialization.
 * Does not store in outer class variable
 * @see com.dalsaLix.storage.data.utils.delegate.LazyVar
 */
fun <T> lazyVar(init: () -> T, setter: (T) -> Unit) = LazyVar(init, setter)
