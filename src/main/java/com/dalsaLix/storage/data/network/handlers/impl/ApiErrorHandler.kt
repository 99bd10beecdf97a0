/*
 * Classifies throwables from network calls into an ErrorModel with an ErrorStatus and, for HTTP
 * failures, the status code as text.
 */
package com.dalsaLix.storage.data.network.handlers.impl

import com.dalsaLix.storage.data.network.handlers.ErrorHandler
import com.dalsaLix.storage.data.network.model.error.ErrorModel
import com.dalsaLix.storage.data.network.model.error.IErrorStatus
import retrofit2.HttpException
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeoutException

/**
 * Turns a failed call's throwable into an ErrorModel: no connection, time-out, HTTP status or a bad
 * response.
 */
class ApiErrorHandler : ErrorHandler {

    override fun handleError(error: Throwable): ErrorModel {
        // Order matters here. SocketTimeoutException is an IOException, so it must match before
        // the IOException branch, or time-outs would read as NO_CONNECTION.
        val status = when (error) {
            is SocketTimeoutException, is TimeoutException -> ErrorStatus.TIMEOUT
            is IOException -> ErrorStatus.NO_CONNECTION
            is HttpException -> when (error.code()) {
                // For example, 403 maps to UNAUTHORIZED, 429 to RATE_LIMIT, and 404 or 500 fall
                // through to BAD_RESPONSE.
                401, 403 -> ErrorStatus.UNAUTHORIZED
                429 -> ErrorStatus.RATE_LIMIT
                else -> ErrorStatus.BAD_RESPONSE
            }
            else -> ErrorStatus.BAD_RESPONSE
        }
        // code is set only for an HttpException, such as "429"; any other throwable leaves it
        // null.
        return ErrorModel(error.message, error, status, code = (error as? HttpException)?.code()?.toString())
    }

    enum class ErrorStatus : IErrorStatus {
        BAD_RESPONSE,
        NO_CONNECTION,
        RATE_LIMIT,
        TIMEOUT,
        UNAUTHORIZED,
    }
}
