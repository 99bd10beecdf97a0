package com.dalsaLix.storage.data.repository.translate

import com.dalsaLix.storage.data.network.handlers.ErrorHandler
import com.dalsaLix.storage.domain.model.Result

internal class TranslationLanguagesErrorMapper(
    private val errorHandler: ErrorHandler,
) : (Throwable) -> Result<*> {
    /**
     * Used with onErrorReturn, so a failed stream emits an error Result.
     */
    override fun invoke(it: Throwable): Result<*> =
        Result.error(errorHandler.handleError(it))
}
