/*
 * Bridges the sync API to the domain for one account per call. Each method takes that account's
 * scoped preferences, sends a request, decodes the payload of a successful response and wraps the
 * outcome in a Result. Exceptions in the stream go to errorHandler through onErrorReturn. A
 * response that is unsuccessful or has no decodable payload goes to firebaseErrorHandler. The
 * stored last sync hash is the shared state: applyState sends it, getState sends and updates it,
 * and clear removes it.
 */
package com.dalsaLix.storage.data.repository.sync

import com.dalsaLix.storage.data.di.module.getScopedPreferenceHelper
import com.dalsaLix.storage.data.mapper.sync.mapToApi
import com.dalsaLix.storage.data.mapper.sync.mapToDomain
import com.dalsaLix.storage.data.network.api.own.SyncApi
import com.dalsaLix.storage.data.network.handlers.impl.ApiErrorHandler
import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.request.sync.ApplySyncStateRequest
import com.dalsaLix.storage.data.network.model.request.sync.GetSyncStateRequest
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.network.model.response.sync.ApplySyncStateResponse
import com.dalsaLix.storage.data.network.model.response.sync.GetSyncStateResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.sync.SyncState
import com.dalsaLix.storage.domain.model.sync.SyncStateFetchResult
import com.dalsaLix.storage.domain.repository.sync.SyncRepository
import com.dalsaLix.storage.domain.utils.extensions.timberErr

import io.reactivex.Observable

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer

import org.koin.core.component.KoinComponent

/**
 * Every method builds its stream inside with(getScopedPreferenceHelper(accountId)), so
 * lastSyncHash, remove and withTgAccount resolve against that account's helper.
 */
internal class SyncRepositoryImpl(
    private val syncApi: SyncApi,
    private val telegramGateway: TelegramGateway,
    private val errorHandler: ApiErrorHandler,
    private val firebaseErrorHandler: FirebaseFunctionsErrorHandler
) : SyncRepository, KoinComponent {

    /**
     * The stored hash is sent as is, even when empty, unlike in getState. The hash in the reply is
     * returned to the caller and not stored here.
     */
    override fun applyState(accountId: Long, syncState: SyncState): Observable<Result<String>> =
        with(getScopedPreferenceHelper(accountId)) {
            // The request, including the state mapped through telegramGateway, is built when
            // applyState is called, before subscription, so an exception from mapToApi reaches the
            // caller directly instead of onErrorReturn.
            syncApi.applyState(
                ApplySyncStateRequest(
                    hash = lastSyncHash,
                    state = syncState.mapToApi(telegramGateway)
                )
            )
                .map { response ->
                    response.decodePayload(ApplySyncStateResponse.serializer().nullable)
                        ?.let { Result.success(it.hash) }
                        ?: Result.error<String>(firebaseErrorHandler.handleError(response))
                }
                .onErrorReturn { Result.error(errorHandler.handleError(it)) }
        }

    override fun getState(accountId: Long): Observable<Result<SyncStateFetchResult>> =
        with(getScopedPreferenceHelper(accountId)) {
            // An empty stored hash is sent as null rather than "". Only a non-empty returned hash
            // replaces the stored one, so a null or empty hash keeps the previous value. It is
            // stored only once a modified state has been read, so a failed read is fetched again.
            syncApi.getState(GetSyncStateRequest(hash = lastSyncHash.takeIf { it.isNotEmpty() }))
                .map { response ->
                    response.decodePayload(GetSyncStateResponse.serializer().nullable)?.let { stateResponse ->
                        val fetchResult = if (stateResponse.modified) {
                            // The exception thrown inside map is turned by onErrorReturn into an
                            // errorHandler result, not a firebaseErrorHandler one.
                            val syncState = stateResponse.data?.mapToDomain()
                                ?: throw IllegalStateException("Sync state response data is null when modified is true")
                            SyncStateFetchResult(
                                isModified = true,
                                state = syncState
                            )
                        } else {
                            // An unmodified response carries only the flag and no state.
                            SyncStateFetchResult(isModified = false)
                        }

                        stateResponse.hash?.takeIf { it.isNotEmpty() }?.let { newHash ->
                            lastSyncHash = newHash
                        }
                        Result.success(fetchResult)
                    } ?: Result.error(firebaseErrorHandler.handleError(response))
                }
                .onErrorReturn { Result.error(errorHandler.handleError(it)) }
        }

    override fun clear(accountId: Long): Observable<Result<Boolean>> =
        with(getScopedPreferenceHelper(accountId)) {
            syncApi.clear()
                .map { response ->
                    response.decodePayload(Unit.serializer().nullable)?.let {
                        // The key is qualified with withTgAccount, so only this account's entry is
                        // removed, and only after the server reports success.
                        remove("last_sync_hash".withTgAccount())
                        Result.success(true)
                    } ?: Result.error(firebaseErrorHandler.handleError(response))
                }
                .onErrorReturn { Result.error(errorHandler.handleError(it)) }
        }

    // Decodes the payload of a successful response; decoding failures are logged and yield null
    private fun <T : Any> ApiBaseResponse<*>.decodePayload(deserializer: DeserializationStrategy<T?>): T? {
        val globalJson = JsonHelper.globalJson
        return try {
            // An unsuccessful response returns null without its payload being read, which each
            // caller reports through firebaseErrorHandler.
            if (isSuccess) {
                // A successful response whose payload is absent also yields null, so all three
                // callers treat it as an error.
                payload?.let { globalJson.decodeFromJsonElement(deserializer, it) }
            } else {
                null
            }
        } catch (e: Exception) {
            // Any exception from the deserializer, not only serialization errors, is logged here
            // and turned into the same null as an unsuccessful response.
            e.timberErr()
            null
        }
    }
}
