/*
 * Retrofit POST endpoints of the AI credits backend. The read calls default to an empty JSON
 * object body, so callers pass nothing and the server receives {}. They return the raw JsonObject
 * payload inside ApiBaseResponse, and the repository's mappers decode it. The two write calls send
 * typed request bodies and expect a Unit payload.
 */
package com.dalsaLix.billing.data.network.api

import com.dalsaLix.billing.data.network.model.request.CheckPurchaseRequest
import com.dalsaLix.billing.data.network.model.request.SubmitAdViewedRequest
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import io.reactivex.Observable
import kotlinx.serialization.json.JsonObject
import retrofit2.http.Body
import retrofit2.http.POST

/** The backend's AI credits wallet: balance, ads status, offers and purchases. */
interface AiCreditsApi {
    @POST("ai/credits/getBalance")
    fun getBalance(@Body request: JsonObject = EMPTY_BODY): Observable<ApiBaseResponse<JsonObject>>

    @POST("ai/credits/getAdsStatus")
    fun getAdsStatus(@Body request: JsonObject = EMPTY_BODY): Observable<ApiBaseResponse<JsonObject>>

    @POST("ai/credits/getPurchaseOptions")
    fun getPurchaseOptions(@Body request: JsonObject = EMPTY_BODY): Observable<ApiBaseResponse<JsonObject>>

    @POST("ai/credits/getEconomy")
    fun getEconomy(@Body request: JsonObject = EMPTY_BODY): Observable<ApiBaseResponse<JsonObject>>

    @POST("ai/credits/getAltPayment")
    fun getAltPaymentData(@Body request: JsonObject = EMPTY_BODY): Observable<ApiBaseResponse<JsonObject>>

    /**
     * Receives the store purchase wrapped in CheckPurchaseRequest, the same body that the premium
     * submit uses.
     */
    @POST("ai/credits/googlePlay/submitPurchase")
    fun sendPurchase(@Body request: CheckPurchaseRequest): Observable<ApiBaseResponse<Unit>>

    @POST("ai/credits/submitAdViewed")
    fun submitAdViewed(@Body request: SubmitAdViewedRequest): Observable<ApiBaseResponse<Unit>>

    private companion object {
        private val EMPTY_BODY = JsonObject(emptyMap())
    }
}
