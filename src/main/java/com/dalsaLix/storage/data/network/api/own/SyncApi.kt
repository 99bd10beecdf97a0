/*
 * Declares sync endpoints for reading, applying and clearing stored state, each inside the
 * ApiBaseResponse wrapper.
 */
package com.dalsaLix.storage.data.network.api.own

import com.dalsaLix.storage.data.network.model.request.sync.ApplySyncStateRequest
import com.dalsaLix.storage.data.network.model.request.sync.GetSyncStateRequest
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.network.model.response.sync.ApplySyncStateResponse
import com.dalsaLix.storage.data.network.model.response.sync.GetSyncStateResponse
import io.reactivex.Observable
import kotlinx.serialization.json.JsonObject
import retrofit2.http.Body
import retrofit2.http.POST

/** The cloud copy of the app's own settings, per account. */
interface SyncApi {
    @POST("sync/getState")
    fun getState(@Body request: GetSyncStateRequest): Observable<ApiBaseResponse<GetSyncStateResponse>>

    /**
     * Sends state to be applied and returns the backend's ApplySyncStateResponse.
     */
    @POST("sync/applyState")
    fun applyState(@Body request: ApplySyncStateRequest): Observable<ApiBaseResponse<ApplySyncStateResponse>>

    /**
     * Needs no input, so the body defaults to an empty JSON object. Success comes back as a
     * wrapper whose data is Unit.
     */
    @POST("sync/clear")
    fun clear(@Body request: JsonObject = JsonObject(emptyMap())): Observable<ApiBaseResponse<Unit>>
}
