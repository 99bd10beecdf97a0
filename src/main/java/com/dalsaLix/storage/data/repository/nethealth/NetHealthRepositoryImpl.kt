/*
 * Submits a network health snapshot, mapped to a request, to the backend. A mapper object handles
 * the response and another handles errors, so failures arrive as emitted values.
 */
package com.dalsaLix.storage.data.repository.nethealth

import com.dalsaLix.storage.data.mapper.nethealth.mapToRequest
import com.dalsaLix.storage.data.network.api.own.NetHealthApi
import com.dalsaLix.storage.data.network.handlers.impl.ApiErrorHandler
import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.domain.model.nethealth.NetHealthSnapshot
import com.dalsaLix.storage.domain.repository.nethealth.NetHealthRepository
import io.reactivex.Observable

class NetHealthRepositoryImpl(
    private val netHealthApi: NetHealthApi,
    private val firebaseErrorHandler: FirebaseFunctionsErrorHandler,
    private val errorHandler: ApiErrorHandler,
) : NetHealthRepository {

    /**
     * onErrorReturn also catches exceptions thrown by the success mapper, so the stream does not
     * end with onError.
     */
    override fun submit(snapshot: NetHealthSnapshot): Observable<*> =
        netHealthApi.submit(snapshot.mapToRequest())
            .map(NetHealthSubmitSuccessMapper(firebaseErrorHandler))
            .onErrorReturn(NetHealthSubmitErrorMapper(errorHandler))
}
