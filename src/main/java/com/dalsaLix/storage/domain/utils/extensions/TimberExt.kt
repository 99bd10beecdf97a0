package com.dalsaLix.storage.domain.utils.extensions

import timber.log.Timber

fun timberErr(throwable: Throwable) {
    Timber.e(throwable)
}

// Both forms take one Throwable on the JVM, so this one gets its own name there.
@JvmName("timberErrOf")
fun Throwable.timberErr() = timberErr(this)
