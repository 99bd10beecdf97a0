/*
 * Retrofit POST endpoints of the premium backend. Reads default to an empty JSON object body and,
 * unlike the AI credits API, come back as typed response models wrapped in ApiBaseResponse.
 * Submitting a subscription, submitting a gift and initiating a refund all answer with the same
 * CheckPurchaseResponse. The two demo premium claims answer with Unit.
 */
package com.dalsaLix.billing.data.network.api

import com.dalsaLix.billing.data.network.model.request.CheckGiftRequest
import com.dalsaLix.billing.data.network.model.request.CheckPurchaseRequest
import com.dalsaLix.billing.data.network.model.request.ClaimDemoPremiumRequest
import com.dalsaLix.billing.data.network.model.request.ClaimDemoPremiumWebhookRequest
import com.dalsaLix.billing.data.network.model.request.UserSubscriptionStatusRequest
import com.dalsaLix.billing.data.network.model.response.CheckPurchaseResponse
import com.dalsaLix.billing.data.network.model.response.SubscriptionPurchaseOptionResponse
import com.dalsaLix.billing.data.network.model.response.SubscriptionPurchaseOptionsListResponse
import com.dalsaLix.billing.data.network.model.response.SubscriptionStatusResponse
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import io.reactivex.Observable
import kotlinx.serialization.json.JsonObject
import retrofit2.http.Body
import retrofit2.http.POST

/** The backend's premium endpoints; purchases are confirmed there with the store's token. */
interface PremiumApi {
    @POST("premium/getPurchaseOptions")
    fun getPurchaseOptions(@Body request: JsonObject = EMPTY_BODY): Observable<ApiBaseResponse<SubscriptionPurchaseOptionsListResponse>>

    @POST("premium/getWelcomePurchaseOption")
    fun getWelcomePurchaseOption(@Body request: JsonObject = EMPTY_BODY): Observable<ApiBaseResponse<SubscriptionPurchaseOptionResponse>>

    @POST("premium/getSubscriptionStatus")
    fun getOwnSubscriptionStatus(@Body request: JsonObject = EMPTY_BODY): Observable<ApiBaseResponse<SubscriptionStatusResponse>>

    /**
     * Reads another user's status, addressed by the userId in the body; the own status above takes
     * no id.
     */
    @POST("premium/getUserSubscriptionStatus")
    fun getUserSubscriptionStatus(@Body request: UserSubscriptionStatusRequest): Observable<ApiBaseResponse<SubscriptionStatusResponse>>

    @POST("premium/submitSubscription")
    fun sendPurchase(@Body request: CheckPurchaseRequest): Observable<ApiBaseResponse<CheckPurchaseResponse>>

    /**
     * A gift names its recipient in CheckGiftRequest, next to the same PurchaseRequest that a
     * purchase for oneself sends.
     */
    @POST("premium/submitGift")
    fun sendGift(@Body request: CheckGiftRequest): Observable<ApiBaseResponse<CheckPurchaseResponse>>

    /**
     * Sends no purchase token, only the empty default body.
     */
    @POST("premium/initiateRefund")
    fun initiateRefund(@Body request: JsonObject = EMPTY_BODY): Observable<ApiBaseResponse<CheckPurchaseResponse>>

    @POST("premium/claimDemoPremium")
    fun claimDemoPremium(@Body request: ClaimDemoPremiumRequest): Observable<ApiBaseResponse<Unit>>

    /**
     * This variant identifies the user by a temporary id and passes customData through as a
     * string.
     */
    @POST("premium/claimDemoPremiumWebhook")
    fun claimDemoPremiumWebhook(@Body request: ClaimDemoPremiumWebhookRequest): Observable<ApiBaseResponse<Unit>>

    /**
     * Used only by the default arguments; it is private, so it stays out of the API's surface.
     */
    private companion object {
        private val EMPTY_BODY = JsonObject(emptyMap())
    }
}
