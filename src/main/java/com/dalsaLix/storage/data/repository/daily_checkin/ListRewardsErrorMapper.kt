/*
 * Each Throwable given is mapped to Result.error wrapping the ErrorHandler's handleError result,
 * so no input ever leads to success.
 */
package com.dalsaLix.storage.data.repository.daily_checkin

import com.dalsaLix.storage.data.network.handlers.ErrorHandler
import com.dalsaLix.storage.domain.model.Result

class ListRewardsErrorMapper(
    private val errorHandler: ErrorHandler
) : (Throwable) -> Result<Any> {
    override fun invoke(throwable: Throwable): Result<Any> =
        Result.error(errorHandler.handleError(throwable))
}
