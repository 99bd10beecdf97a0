/*
 * Fetches the pinned chats list from the backend with a POST whose body is empty by default.
 */
package com.dalsaLix.storage.data.network.api.own

import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.network.model.response.pinnedchats.PinnedChatsResponse
import io.reactivex.Observable
import kotlinx.serialization.json.JsonObject
import retrofit2.http.Body
import retrofit2.http.POST

interface PinnedChatsApi {
    @POST("pinnedChats/getPinnedChats")
    fun getPinnedChats(@Body request: JsonObject = EMPTY_BODY): Observable<ApiBaseResponse<PinnedChatsResponse>>

    /**
     * A private companion keeps the shared empty body out of the public interface.
     */
    private companion object {
        private val EMPTY_BODY = JsonObject(emptyMap())
    }
}
