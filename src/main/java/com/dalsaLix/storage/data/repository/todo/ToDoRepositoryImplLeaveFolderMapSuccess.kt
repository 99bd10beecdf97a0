/*
 * Reports whether a request to leave a folder succeeded. The payload is checked against the Unit
 * serializer and then discarded.
 */
package com.dalsaLix.storage.data.repository.todo

import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer

class ToDoRepositoryImplLeaveFolderMapSuccess(
    private val errorHandler: FirebaseFunctionsErrorHandler,
) : (ApiBaseResponse<*>) -> Result<Any> {
    override fun invoke(response: ApiBaseResponse<*>): Result<Any> {
        val globalJson = JsonHelper.globalJson
        val decoded = try {
            if (response.isSuccess)
                // An absent payload, a JSON null, or anything the Unit serializer throws on leads
                // to Result.error from the response.
                response.payload?.let { globalJson.decodeFromJsonElement(Unit.serializer().nullable, it) }
            else null
        } catch (e: Exception) {
            timberErr(e)
            null
        }
        return if (decoded != null)
            // Success always carries Unit.
            Result.success(Unit)
        else Result.error(errorHandler.handleError(response))
    }
}
