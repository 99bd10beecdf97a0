/*
 * Small helpers on any object: a tag made of the simple class name, '#' and the identity hash, and
 * a call that appends itemsCount factory-made items to a list in place.
 */
package com.dalsaLix.utils.extentions.common

fun Any.identityTag(): String = this::class.java.simpleName + '#' + System.identityHashCode(this)

fun <T> MutableList<T>.addRepeatingItems(itemsCount: Int, factory: () -> T): MutableList<T> =
    (0 until itemsCount).fold(this) { _, _ -> add(factory()); this }
