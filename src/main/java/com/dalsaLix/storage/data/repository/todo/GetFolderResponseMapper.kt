package com.dalsaLix.storage.data.repository.todo

import com.dalsaLix.storage.data.mapper.todo.mapToDomain
import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.network.model.response.todo.ToDoFolderResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import kotlinx.serialization.builtins.nullable

class GetFolderResponseMapper(
    private val errorHandler: FirebaseFunctionsErrorHandler,
    private val repository: ToDoRepositoryImpl
) : (ApiBaseResponse<*>) -> Result<Any> {

    override fun invoke(response: ApiBaseResponse<*>): Result<Any> {
        val decoded = try {
            if (response.isSuccess) {
                response.payload?.let {
                    // The nullable serializer lets a JSON null payload decode to null rather than
                    // throw.
                    JsonHelper.globalJson.decodeFromJsonElement(
                        ToDoFolderResponse.serializer().nullable,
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
            // The gateway is fetched from the repository at call time, so the mapper uses whatever
            // value the repository holds then.
            Result.success(decoded.mapToDomain(repository.telegramGateway))
        } else {
            Result.error(errorHandler.handleError(response))
        }
    }
}
