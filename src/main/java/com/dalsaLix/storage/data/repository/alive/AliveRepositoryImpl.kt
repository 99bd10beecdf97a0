/*
 * Sends an AliveState, mapped to a request, and reports the outcome as Result<Unit>. A refused
 * response becomes the Firebase handler's error with two changes. Its throwable is replaced by
 * SubmitAliveRefusedException holding the raw response code. Its status becomes UNAUTHORIZED when
 * that code maps to one of SESSION_ERRORS. Failures raised by the stream are turned into an error
 * Result by ApiErrorHandler.
 */
package com.dalsaLix.storage.data.repository.alive

import com.dalsaLix.storage.data.mapper.alive.mapToRequest
import com.dalsaLix.storage.data.network.api.own.AliveApi
import com.dalsaLix.storage.data.network.handlers.impl.ApiErrorHandler
import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.handlers.model.GlobalApiErrorCode
import com.dalsaLix.storage.data.network.model.error.firebase.ErrorStatus
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.alive.AliveState
import com.dalsaLix.storage.domain.model.alive.SubmitAliveRefusedException
import com.dalsaLix.storage.domain.repository.alive.AliveRepository
import io.reactivex.Observable

class AliveRepositoryImpl(
    private val aliveApi: AliveApi,
    private val firebaseErrorHandler: FirebaseFunctionsErrorHandler,
    private val errorHandler: ApiErrorHandler
) : AliveRepository {

    override fun submit(state: AliveState): Observable<Result<Unit>> {
        return aliveApi.submitAlive(state.mapToRequest())
            .map { response ->
                if (response.isSuccess) {
                    // Only the isSuccess flag is checked, and any payload of a successful response
                    // is ignored.
                    Result.success(Unit)
                } else {
                    val error = firebaseErrorHandler.handleError(response)
                    // The mapped code is used only for the SESSION_ERRORS check, and the exception
                    // receives the unmapped response.code.
                    val code = GlobalApiErrorCode.map(response.code)
                    // Session errors are reported as unauthorized; every refusal carries the server code.
                    Result.error(
                        error.copy(
                            status = if (code in SESSION_ERRORS) ErrorStatus.UNAUTHORIZED else error.status,
                            throwable = SubmitAliveRefusedException(response.code)
                        )
                    )
                }
            }
            .onErrorReturn { Result.error(errorHandler.handleError(it)) }
    }

    private companion object {
        /**
         * These are the JWT, bearer-auth and refresh-token codes. For example, a code that maps to
         * JWT_EXPIRED gives status UNAUTHORIZED, and a code outside the set keeps the status the
         * handler chose.
         */
        val SESSION_ERRORS = setOf(
            GlobalApiErrorCode.JWT_EXPIRED,
            GlobalApiErrorCode.JWT_VALIDATION_FAILED,
            GlobalApiErrorCode.ERR_BEARER_AUTH_REQUIRED,
            GlobalApiErrorCode.ERR_BEARER_AUTH_MALFORMED,
            GlobalApiErrorCode.REFRESH_TOKEN_ABSENT,
            GlobalApiErrorCode.ERR_REFRESH_TOKEN_NOT_FOUND
        )
    }
}
