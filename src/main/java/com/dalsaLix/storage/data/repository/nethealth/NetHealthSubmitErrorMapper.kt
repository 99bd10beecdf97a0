/*
 * Turns any Throwable into a failed Result<Unit> by passing it to the injected ErrorHandler and
 * wrapping what that returns.
 */
package com.dalsaLix.storage.data.repository.nethealth

import com.dalsaLix.storage.data.network.handlers.ErrorHandler
import com.dalsaLix.storage.domain.model.Result

class NetHealthSubmitErrorMapper(private val errorHandler: ErrorHandler) :
    Function1<Throwable, Result<Unit>> {
    override fun invoke(p1: Throwable): Result<Unit> {
        return Result.error(errorHandler.handleError(p1))
    }
}
