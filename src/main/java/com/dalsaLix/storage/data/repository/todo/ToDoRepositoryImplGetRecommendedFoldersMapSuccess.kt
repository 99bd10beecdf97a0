/*
 * Turns a backend response holding recommended folder keys into a domain Result of SmartFolder
 * values. The payload is decoded as a nullable list of strings and converted entry by entry. A
 * failed status, an absent or null payload, or a decoding exception makes an error built from the
 * response.
 */
package com.dalsaLix.storage.data.repository.todo

import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.todo.SmartFolder
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer

class ToDoRepositoryImplGetRecommendedFoldersMapSuccess(
    private val errorHandler: FirebaseFunctionsErrorHandler,
) : (ApiBaseResponse<*>) -> Result<Any> {
    override fun invoke(response: ApiBaseResponse<*>): Result<Any> {
        val globalJson = JsonHelper.globalJson
        val decoded = try {
            if (response.isSuccess)
                response.payload?.let { globalJson.decodeFromJsonElement(ListSerializer(String.serializer()).nullable, it) }
            else null
        } catch (e: Exception) {
            timberErr(e)
            null
        }
        return if (decoded != null)
            // mapNotNull skips each string that SmartFolder.map returns null for, so three strings
            // with one unmatched give a two-item list; the result can be empty yet still
            // successful.
            Result.success(decoded.mapNotNull(SmartFolder.Companion::map))
        else Result.error(errorHandler.handleError(response))
    }
}
