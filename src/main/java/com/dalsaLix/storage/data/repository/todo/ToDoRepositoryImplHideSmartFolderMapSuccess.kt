/*
 * Reports whether a request to hide a smart folder succeeded. No data is returned: the payload is
 * decoded with the Unit serializer only to check that it is present and acceptable.
 */
package com.dalsaLix.storage.data.repository.todo

import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer

class ToDoRepositoryImplHideSmartFolderMapSuccess(
    private val errorHandler: FirebaseFunctionsErrorHandler,
) : (ApiBaseResponse<*>) -> Result<Any> {
    override fun invoke(response: ApiBaseResponse<*>): Result<Any> {
        val globalJson = JsonHelper.globalJson
        val decoded = try {
            if (response.isSuccess)
                // A payload that the Unit serializer rejects throws, gets logged, and turns into
                // an error like a failed status.
                response.payload?.let { globalJson.decodeFromJsonElement(Unit.serializer().nullable, it) }
            else null
        } catch (e: Exception) {
            timberErr(e)
            null
        }
        return if (decoded != null)
            // The decoded value is not used; success always carries Unit.
            Result.success(Unit)
        else Result.error(errorHandler.handleError(response))
    }
}
