package com.dalsaLix.storage.data.network.handlers

import com.dalsaLix.storage.data.network.model.error.ErrorModel

/** Turns a failed call's throwable into an ErrorModel. */
interface ErrorHandler {
    fun handleError(error: Throwable): ErrorModel
}
