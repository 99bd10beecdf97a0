package com.dalsaLix.fork.utils

/**
 * Compares an old and a new settings value and runs the write of the new one only when they
 * differ. The Boolean results say whether anything changed.
 */
object Differ {

    inline operator fun invoke(block: Differ.() -> Unit) = block()

    /** Runs onChanged with the new value when it differs from the old one; returns whether it did. */
    inline fun <T> byEquality(oldValue: T, newValue: T, onChanged: (T) -> Unit): Boolean {
        if (oldValue == newValue) return false
        onChanged(newValue)
        return true
    }
}
