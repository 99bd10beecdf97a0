/*
 * Declares two Retrofit POSTs under links/ that take different request bodies but both yield a
 * LinkTargetResponse inside ApiBaseResponse.
 */
package com.dalsaLix.storage.data.network.api.own

import com.dalsaLix.storage.data.network.model.request.links.FindLinkRequest
import com.dalsaLix.storage.data.network.model.request.links.ResolveLinkRequest
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.network.model.response.links.LinkTargetResponse
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.POST

interface LinksApi {

    @POST("links/findLink")
    fun findLink(@Body request: FindLinkRequest): Observable<ApiBaseResponse<LinkTargetResponse>>

    /**
     * Returns the same result type as findLink, so callers can handle both responses the same way.
     */
    @POST("links/resolveLink")
    fun resolveLink(@Body request: ResolveLinkRequest): Observable<ApiBaseResponse<LinkTargetResponse>>
}
