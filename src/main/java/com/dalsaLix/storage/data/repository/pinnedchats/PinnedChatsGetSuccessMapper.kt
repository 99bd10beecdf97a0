/*
 * Maps a received pinned-chats response to a Result of domain PinnedChat items by decoding its
 * JSON payload. On success it also writes the chats and a fetch time to the repository's
 * preference helper. A failed response, a null payload or a decoding exception gives an error
 * built from the response by the Firebase functions error handler, and the cache is left
 * untouched.
 */
package com.dalsaLix.storage.data.repository.pinnedchats

import com.dalsaLix.storage.data.mapper.pinnedchats.mapToDomain
import com.dalsaLix.storage.data.mapper.pinnedchats.mapToPrefEntity
import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.network.model.response.pinnedchats.PinnedChatItemResponse
import com.dalsaLix.storage.data.network.model.response.pinnedchats.PinnedChatsResponse
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.pinnedchats.PinnedChat
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import kotlinx.serialization.builtins.nullable

class PinnedChatsGetSuccessMapper(
    private val errorHandler: FirebaseFunctionsErrorHandler,
    private val repository: PinnedChatsRepositoryImpl
) :
    Function1<ApiBaseResponse<*>, Result<List<PinnedChat>>> {
    override fun invoke(p1: ApiBaseResponse<*>): Result<List<PinnedChat>> {
        // Decoding exceptions are logged and turned into null, so they reach the error branch
        // instead of escaping the mapper.
        val data = try {
            if (p1.isSuccess) {
                p1.payload?.let {
                    JsonHelper.globalJson.decodeFromJsonElement<PinnedChatsResponse?>(
                        deserializer = PinnedChatsResponse.serializer().nullable,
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

        return data?.let {
            // The cache and lastFetchTime are written before the domain list is returned, so each
            // successful result follows a cache update made from the same chats.
            repository.preferenceHelper.cachedChats = it.chats.map(PinnedChatItemResponse::mapToPrefEntity)
            repository.preferenceHelper.lastFetchTime = now()

            Result.success(it.chats.map(PinnedChatItemResponse::mapToDomain))
        } ?: Result.error(errorHandler.handleError(p1))
    }
}
