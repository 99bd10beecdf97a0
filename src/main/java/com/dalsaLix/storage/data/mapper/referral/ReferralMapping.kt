/*
 * Builds a failed Result for a refused referral from an API response. The error handler shapes the
 * error, and its throwable is replaced by ReferralRefusedException with the response code, or an
 * empty string when the code is null.
 */
package com.dalsaLix.storage.data.mapper.referral

import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.referral.ReferralRefusedException

internal fun <T> ApiBaseResponse<*>.toReferralRefusal(errorHandler: FirebaseFunctionsErrorHandler): Result<T> =
    Result.error(
        errorHandler.handleError(this).copy(
            throwable = ReferralRefusedException(apiCode = code.orEmpty()),
        ),
    )
