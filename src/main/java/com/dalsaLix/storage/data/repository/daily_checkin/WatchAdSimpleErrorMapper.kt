/*
 * Turns any failure thrown in a stream into an error result, letting the shared error handler
 * build the error from the throwable.
 */
package com.dalsaLix.storage.data.repository.daily_checkin

import com.dalsaLix.storage.data.network.handlers.ErrorHandler
import com.dalsaLix.storage.domain.model.Result
import kotlinx.serialization.json.JsonObject

class WatchAdSimpleErrorMapper(
    private val errorHandler: ErrorHandler
): (Throwable) -> Result<JsonObject> {
    override fun invoke(throwable: Throwable): Result<JsonObject> =
        Result.error(errorHandler.handleError(throwable))
}
