package com.dalsaLix.utils.helper.referral

import com.dalsaLix.storage.data.network.handlers.impl.ApiErrorHandler
import com.dalsaLix.storage.data.network.handlers.model.GlobalApiErrorCode
import com.dalsaLix.storage.data.network.model.error.ErrorModel
import com.dalsaLix.storage.data.network.model.error.IErrorStatus
import com.dalsaLix.storage.data.network.model.error.firebase.ErrorStatus
import com.dalsaLix.utils.extentions.common.isNetworkIssue
import retrofit2.HttpException

// How a failed request for the referral link is to be treated.
internal enum class ReferralFailure {

    // Retrying would hit the same wall - a broken request must be fixed, not repeated.
    FINAL,

    // Nothing wrong with the request itself - a token not ready yet, the server is busy,
    // a rate limit, or no connection - another try makes sense.
    TRANSIENT,

    // Anything that is known to be neither of the above.
    UNEXPECTED;

    companion object {

        /**
         * Both UNAUTHORIZED values are listed because they come from two different status types.
         */
        private val TRANSIENT_STATUSES = setOf<IErrorStatus>(
            ErrorStatus.UNAUTHORIZED,
            ApiErrorHandler.ErrorStatus.UNAUTHORIZED,
            ErrorStatus.UNKNOWN_SERVER_ERROR,
            ErrorStatus.ERR_TEMPORARY_SERVICE_FAILURE
        )

        private val TRANSIENT_CODES = setOf(
            GlobalApiErrorCode.ERR_RATE_LIMIT_EXCEEDED,
            GlobalApiErrorCode.JWT_EXPIRED,
            GlobalApiErrorCode.JWT_VALIDATION_FAILED,
            GlobalApiErrorCode.ERR_BEARER_AUTH_REQUIRED,
            GlobalApiErrorCode.ERR_BEARER_AUTH_MALFORMED,
            GlobalApiErrorCode.REFRESH_TOKEN_ABSENT,
            GlobalApiErrorCode.ERR_REFRESH_TOKEN_NOT_FOUND,
            GlobalApiErrorCode.ERR_ENVIRONMENT_IS_NOT_ALLOWED
        )

        fun of(error: ErrorModel): ReferralFailure {
            val code = GlobalApiErrorCode.map(error.apiCode())

            val httpCode = (error.originThrowable as? HttpException)?.code()
            // Checked first, so a validation failure stays final even with a 5xx status or a
            // network issue.
            if (code == GlobalApiErrorCode.ERR_VALIDATION_FAILED) return FINAL

            // Any one signal is enough, e.g. HTTP 429, HTTP 503, or an expired token code.
            val retryable = error.isNetworkIssue() ||
                error.status in TRANSIENT_STATUSES ||
                code in TRANSIENT_CODES ||
                httpCode == 429 ||
                (httpCode != null && httpCode >= 500)

            // Everything else, such as a plain 404 with no listed code or status, is unexpected.
            return if (retryable) TRANSIENT else UNEXPECTED
        }
    }
}
