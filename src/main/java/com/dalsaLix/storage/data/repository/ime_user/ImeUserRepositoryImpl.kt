/*
 * Checks whether a phone number belongs to an IME user and wraps the answer in a Result. A
 * successful response whose payload decodes yields success with the usesIme flag. Any other
 * response becomes an error from the Firebase functions handler, with its throwable replaced by a
 * CheckImeUserException carrying the response code. Exceptions from the API stream are mapped by
 * the API error handler in onErrorReturn, so subscribers get an error Result rather than onError.
 */
package com.dalsaLix.storage.data.repository.ime_user

import com.dalsaLix.storage.data.network.api.own.ImeUserApi
import com.dalsaLix.storage.data.network.handlers.impl.ApiErrorHandler
import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.request.ime_user.CheckImeUserRequest
import com.dalsaLix.storage.data.network.model.response.ime_user.CheckImeUserResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.ime_user.CheckImeUserException
import com.dalsaLix.storage.domain.repository.ime_user.ImeUserRepository
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import io.reactivex.Observable
import kotlinx.serialization.builtins.nullable

class ImeUserRepositoryImpl(
    private val imeUserApi: ImeUserApi,
    private val firebaseErrorHandler: FirebaseFunctionsErrorHandler,
    private val errorHandler: ApiErrorHandler
) : ImeUserRepository {

    override fun checkImeUser(phoneNumber: Long): Observable<Result<Boolean>> {
        return imeUserApi.checkImeUser(CheckImeUserRequest(phoneNumber))
            .map { response ->
                val globalJson = JsonHelper.globalJson
                // A decoding exception is logged and turned into null, so a malformed payload ends
                // up in the same error branch as a failed response.
                val payload = try {
                    if (response.isSuccess()) {
                        response.payload?.let {
                            globalJson.decodeFromJsonElement(CheckImeUserResponse.serializer().nullable, it)
                        }
                    } else null
                } catch (exception: Exception) {
                    exception.timberErr()
                    null
                }

                // Null here covers a non-success response, a missing payload, a payload that
                // failed to decode, and a payload that decoded to JSON null.
                if (payload != null) {
                    Result.success(payload.usesIme)
                } else {
                    Result.error(
                        firebaseErrorHandler.handleError(response)
                            .copy(throwable = CheckImeUserException(response.code))
                    )
                }
            }
            .onErrorReturn { throwable -> Result.error(errorHandler.handleError(throwable)) }
    }
}
