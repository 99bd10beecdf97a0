/*
 * Declares Retrofit POSTs that fetch private and public proxy node lists, each sending an empty
 * JSON object body by default.
 */
package com.dalsaLix.storage.data.network.api.own

import com.dalsaLix.storage.data.network.annotations.IntegrityProtected
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.network.model.response.proxy.PrivateNodesResponse
import com.dalsaLix.storage.data.network.model.response.proxy.PublicNodesResponse
import io.reactivex.Observable
import kotlinx.serialization.json.JsonObject
import retrofit2.http.Body
import retrofit2.http.POST

interface ProxyApi {

    /**
     * Marked IntegrityProtected. getPrivateNodesUnverified calls the same path with the same body
     * and response type but without this annotation.
     */
    @IntegrityProtected
    @POST("proxy/getPrivateNodes")
    fun getPrivateNodes(@Body request: JsonObject = EMPTY_BODY): Observable<ApiBaseResponse<PrivateNodesResponse>>

    @POST("proxy/getPrivateNodes")
    fun getPrivateNodesUnverified(@Body request: JsonObject = EMPTY_BODY): Observable<ApiBaseResponse<PrivateNodesResponse>>

    @POST("proxy/getPublicNodes")
    fun getPublicNodes(@Body request: JsonObject = EMPTY_BODY): Observable<ApiBaseResponse<PublicNodesResponse>>

    companion object {
        // A single shared, immutable JsonObject with no entries. It serializes as {}, so these
        // POSTs still carry a body.
        private val EMPTY_BODY = JsonObject(emptyMap())
    }
}
