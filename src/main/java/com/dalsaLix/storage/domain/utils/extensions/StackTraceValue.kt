package com.dalsaLix.storage.domain.utils.extensions

/** The calling thread's stack, as getStackTrace gives it. */
val stackTrace: String
    get() = getStackTrace()
