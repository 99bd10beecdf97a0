package com.dalsaLix.storage.domain.utils.extensions

import timber.log.Timber

fun timberErr(throwable: Throwable) {
    Timber.e(throwable)
}

fun Throwable.timberErr() = timberErr(this)
