/*
 * Declares Retrofit POSTs that fetch the caller's referral link and submit an invitation.
 */
package com.dalsaLix.storage.data.network.api.own

import com.dalsaLix.storage.data.network.model.request.referral.SubmitInvitationRequest
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.network.model.response.referral.CreateLinkResponse
import io.reactivex.Observable
import kotlinx.serialization.json.JsonObject
import retrofit2.http.Body
import retrofit2.http.POST

interface ReferralApi {

    /**
     * Posts an empty JSON object by default, and the link data comes back in CreateLinkResponse.
     */
    @POST("referral/getMyLink")
    fun getMyLink(@Body request: JsonObject = EMPTY_BODY): Observable<ApiBaseResponse<CreateLinkResponse>>

    /**
     * Only success or failure matters here, since the wrapped payload type is Unit.
     */
    @POST("referral/submitInvitation")
    fun submitInvitation(@Body request: SubmitInvitationRequest): Observable<ApiBaseResponse<Unit>>

    companion object {
        // Follows the same empty-body pattern as ProxyApi and is private to this interface.
        private val EMPTY_BODY = JsonObject(emptyMap())
    }
}
