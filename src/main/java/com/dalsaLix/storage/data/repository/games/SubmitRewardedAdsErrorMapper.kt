/*
 * Maps a failure thrown during the rewarded ad submission to an error result built by the given
 * handler.
 */
package com.dalsaLix.storage.data.repository.games

import com.dalsaLix.storage.data.network.handlers.ErrorHandler
import com.dalsaLix.storage.domain.model.Result

class SubmitRewardedAdsErrorMapper(
    private val errorHandler: ErrorHandler
) : (Throwable) -> Result<Unit> {
    override fun invoke(throwable: Throwable): Result<Unit> {
        return Result.error(errorHandler.handleError(throwable))
    }
}
