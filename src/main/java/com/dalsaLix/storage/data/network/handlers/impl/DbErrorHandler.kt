package com.dalsaLix.storage.data.network.handlers.impl

import com.dalsaLix.storage.data.network.handlers.ErrorHandler
import com.dalsaLix.storage.data.network.model.error.ErrorModel

/** A failed database read or write, as an error the screens can show. */
class DbErrorHandler : ErrorHandler {
    override fun handleError(error: Throwable): ErrorModel = ErrorModel(ApiErrorHandler.ErrorStatus.BAD_RESPONSE, error)
}
