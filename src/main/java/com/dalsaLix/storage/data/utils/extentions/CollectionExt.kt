package com.dalsaLix.storage.data.utils.extentions

import android.os.Bundle
import java.io.Serializable

fun <T> MutableCollection<T>.addAll(vararg elements: T) {
    addAll(elements.asList())
}

/** Adds the elements that are not null. */
fun <T : Any> MutableCollection<T>.addAllNonNull(vararg elements: T?) {
    elements.forEach { if (it != null) add(it) }
}

fun <K, V> MutableMap<K, V>.removeAll(keys: Iterable<K>) {
    keys.forEach { remove(it) }
}

fun <T> MutableList<T>.prepend(element: T) {
    add(0, element)
}

/** Removes the element if it is there, else adds it. */
fun <T> MutableCollection<T>.toggle(element: T) {
    if (!remove(element)) add(element)
}

fun Collection<*>.isSingletonList(): Boolean = size == 1

/** The properties as Bundle extras: strings, numbers and flags keep their types, others go as text. */
fun Map<String, Any>.toBundle(): Bundle = Bundle().also { bundle ->
    forEach { (key, value) ->
        when (value) {
            is String -> bundle.putString(key, value)
            is Int -> bundle.putInt(key, value)
            is Long -> bundle.putLong(key, value)
            is Double -> bundle.putDouble(key, value)
            is Float -> bundle.putFloat(key, value)
            is Boolean -> bundle.putBoolean(key, value)
            is Serializable -> bundle.putSerializable(key, value)
            else -> bundle.putString(key, value.toString())
        }
    }
}

fun joinByComma(items: Iterable<*>): String = items.joinToString(",")
