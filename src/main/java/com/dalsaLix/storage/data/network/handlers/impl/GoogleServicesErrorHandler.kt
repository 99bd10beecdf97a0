package com.dalsaLix.storage.data.network.handlers.impl

import com.dalsaLix.storage.data.network.handlers.ErrorHandler
import com.dalsaLix.storage.data.network.model.error.ErrorModel
import retrofit2.HttpException

/**
 * Errors of the translation service. They are classed like the own API's, and the service's own
 * error text (its response body) becomes the message.
 */
class GoogleServicesErrorHandler(private val apiErrorHandler: ApiErrorHandler) : ErrorHandler {
    override fun handleError(error: Throwable): ErrorModel {
        val model = apiErrorHandler.handleError(error)
        val body = (error as? HttpException)?.response()?.errorBody()?.string()?.takeIf { it.isNotBlank() }
        return if (body != null) model.copy(message = body) else model
    }
}
