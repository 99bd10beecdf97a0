/*
 * Stream error fallback for loading translation languages: replaces the throwable with an error
 * Result typed as a language list, built by ErrorHandler.handleError.
 */
package com.dalsaLix.storage.data.repository.translate

import com.dalsaLix.storage.data.network.handlers.ErrorHandler
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.translation.TranslationLanguage

internal class TranslationLanguagesErrorMapper(
    private val errorHandler: ErrorHandler,
) : (Throwable) -> Result<List<TranslationLanguage>> {
    override fun invoke(it: Throwable): Result<List<TranslationLanguage>> =
        Result.error(errorHandler.handleError(it))
}
