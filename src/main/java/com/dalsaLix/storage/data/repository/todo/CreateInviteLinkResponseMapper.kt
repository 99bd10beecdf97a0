package com.dalsaLix.storage.data.repository.todo

import com.dalsaLix.storage.data.mapper.todo.mapToDomain
import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.network.model.response.todo.ToDoInviteLinkResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import kotlinx.serialization.builtins.nullable

class CreateInviteLinkResponseMapper(
    private val errorHandler: FirebaseFunctionsErrorHandler
) : (ApiBaseResponse<*>) -> Result<Any> {

    override fun invoke(response: ApiBaseResponse<*>): Result<Any> {
        val decoded = try {
            if (response.isSuccess) {
                response.payload?.let {
                    // With the nullable wrapper, a JSON null payload decodes to null instead of
                    // throwing, and that null goes to the error branch.
                    JsonHelper.globalJson.decodeFromJsonElement(
                        ToDoInviteLinkResponse.serializer().nullable,
                        it
                    )
                }
            } else {
                null
            }
        } catch (e: Exception) {
            e.timberErr()
            null
        }

        return if (decoded != null) {
            // Here decoded is smart-cast to non-null, so mapToDomain runs only on a fully decoded
            // response.
            Result.success(decoded.mapToDomain())
        } else {
            Result.error(errorHandler.handleError(response))
        }
    }
}
