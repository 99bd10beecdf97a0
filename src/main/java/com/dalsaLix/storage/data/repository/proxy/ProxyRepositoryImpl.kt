/*
 * Supplies proxy node lists as streams of Result rather than as stream errors. Each response's
 * JSON payload is decoded and mapped to domain models. Failed or undecodable responses go to the
 * Firebase functions error handler, and thrown errors go to the API error handler. Public nodes
 * take a single request. Private nodes first try the verified endpoint with a ten-second timeout,
 * and on an error result retry once against the unverified endpoint using the same decoding.
 */
package com.dalsaLix.storage.data.repository.proxy

import com.dalsaLix.storage.data.mapper.proxy.mapToDomain
import com.dalsaLix.storage.data.network.api.own.ProxyApi
import com.dalsaLix.storage.data.network.handlers.impl.ApiErrorHandler
import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.network.model.response.proxy.PrivateNodesResponse
import com.dalsaLix.storage.data.network.model.response.proxy.PublicNodesResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.repository.proxy.ProxyRepository
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import io.reactivex.Observable
import kotlinx.serialization.builtins.nullable
import java.util.concurrent.TimeUnit
import timber.log.Timber

class ProxyRepositoryImpl(
    private val proxyApi: ProxyApi,
    private val firebaseErrorHandler: FirebaseFunctionsErrorHandler,
    private val errorHandler: ApiErrorHandler,
    private val schedulersProvider: SchedulersProvider
) : ProxyRepository {

    /**
     * Shared decoding for both private-node endpoints. onErrorReturn comes after map, so a network
     * failure, an upstream timeout or an exception thrown by the error handler becomes a
     * Result.Error instead of ending the stream.
     */
    private fun privateNodes(source: Observable<out ApiBaseResponse<*>>) =
        source
            .map { response ->
                val data = try {
                    if (response.isSuccess) {
                        response.payload?.let {
                            JsonHelper.globalJson.decodeFromJsonElement<PrivateNodesResponse?>(
                                deserializer = PrivateNodesResponse.serializer().nullable,
                                element = it
                            )
                        }
                    } else {
                        null
                    }
                } catch (e: Exception) {
                    timberErr(e)
                    null
                }
                data?.let {
                    Result.success(it.mapToDomain())
                } ?: Result.error(firebaseErrorHandler.handleError(response))
            }
            .onErrorReturn { Result.error(errorHandler.handleError(it)) }

    /**
     * Uses the same decoding as privateNodes, but for the public payload type, with no timeout and
     * no fallback.
     */
    override fun getPublicNodes() =
        proxyApi
            .getPublicNodes()
            .map { response ->
                val data = try {
                    if (response.isSuccess) {
                        response.payload?.let {
                            JsonHelper.globalJson.decodeFromJsonElement<PublicNodesResponse?>(
                                deserializer = PublicNodesResponse.serializer().nullable,
                                element = it
                            )
                        }
                    } else {
                        null
                    }
                } catch (e: Exception) {
                    timberErr(e)
                    null
                }
                data?.let {
                    Result.success(it.mapToDomain())
                } ?: Result.error(firebaseErrorHandler.handleError(response))
            }
            .onErrorReturn { Result.error(errorHandler.handleError(it)) }

    override fun getPrivateNodes() =
        proxyApi.getPrivateNodes()
            .timeout(10, TimeUnit.SECONDS, schedulersProvider.newThread())
            .let { privateNodes(it) }
            .flatMap {
                when (it) {
                    is Result.Error -> {
                        if (StorageGateway.isLogsEnabled)
                            Timber.d("[Proxy] private nodes | proofed request failed (${it.error.status}, ${it.error.originThrowable?.javaClass?.simpleName}), asking unproofed")
                        // The unverified request has no timeout and no further fallback. Whatever
                        // Result it yields, success or error, is emitted as the final value.
                        privateNodes(proxyApi.getPrivateNodesUnverified())
                    }
                    else -> Observable.just(it)
                }
            }
}
