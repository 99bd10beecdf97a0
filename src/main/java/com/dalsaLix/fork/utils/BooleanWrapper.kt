package com.dalsaLix.fork.utils

/**
 * A mutable flag handed to a function that may raise it, e.g. "the UI needs an update".
 */
class BooleanWrapper(var value: Boolean = false) {

    /** Raises the flag when value is true; never lowers it. */
    infix fun orAssign(value: Boolean) {
        this.value = this.value || value
    }
}

fun orAssign(wrapper: BooleanWrapper, value: Boolean) = wrapper orAssign value
