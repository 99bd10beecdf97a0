package com.velvovik.adapters.displayio

import com.calsavex.ads.exceptions.DIOError
import com.cleversolutions.ads.AdError

/**
 * Display.io errors as the mediation's errors: no fill, no connection and a missing start keep
 * their meaning; any other failure is an internal error with the SDK's message.
 */
object DisplayIOErrorMapper {

    fun toAdError(error: DIOError): AdError {
        return when (error.errorType) {
            DIOError.ErrorType.NO_FILL -> AdError(3, error.message)
            DIOError.ErrorType.NO_CONNECTION -> AdError(2, error.message)
            DIOError.ErrorType.NOT_INITIALIZED -> AdError(7, error.message)
            else -> AdError(0, error.message)
        }
    }
}
