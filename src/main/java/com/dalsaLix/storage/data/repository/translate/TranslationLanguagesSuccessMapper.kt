/*
 * Maps a function response carrying translation languages to a domain Result. The JSON payload is
 * decoded with a nullable serializer only when the response reports success. A failure flag, a
 * missing or JSON-null payload, or a decode exception each leave nothing parsed, and then the
 * Firebase functions error handler builds the error from the whole response.
 */
package com.dalsaLix.storage.data.repository.translate

import com.dalsaLix.storage.data.mapper.translate.mapToDomain
import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.network.model.response.translate.TranslationLanguagesResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.translation.TranslationLanguage
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import kotlinx.serialization.builtins.nullable

internal class TranslationLanguagesSuccessMapper(
    private val errorHandler: FirebaseFunctionsErrorHandler,
) : (ApiBaseResponse<TranslationLanguagesResponse>) -> Result<List<TranslationLanguage>> {
    override fun invoke(response: ApiBaseResponse<TranslationLanguagesResponse>): Result<List<TranslationLanguage>> {
        val parsed = try {
            // A response flagged unsuccessful is never decoded, even when it carries a payload.
            if (response.isSuccess) {
                response.payload?.let { raw ->
                    JsonHelper.globalJson.decodeFromJsonElement(
                        TranslationLanguagesResponse.serializer().nullable,
                        raw
                    )
                }
            } else {
                null
            }
        } catch (e: Exception) {
            // Decode exceptions are logged and swallowed, so they produce the handler-built error
            // instead of failing the stream.
            timberErr(e)
            null
        }

        return parsed?.let { success ->
            Result.success(success.mapToDomain())
        } ?: Result.error(errorHandler.handleError(response))
    }
}
