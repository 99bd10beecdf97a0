/*
 * Declares the ad endpoints as Retrofit POST calls, each emitting an ApiBaseResponse wrapper.
 * Fetching, load, render, show, return and profile-event tracking can carry the installation id
 * header, while the click action, undo, cancel and promote calls send only a body. Tracking calls
 * read their data as a bare JsonObject, so callers get no typed payload.
 */
package com.dalsaLix.storage.data.network.api.own

import com.dalsaLix.storage.data.network.model.request.advertisement.AdProfileEventsRequest
import com.dalsaLix.storage.data.network.model.request.advertisement.AdvertisementRequest
import com.dalsaLix.storage.data.network.model.request.advertisement.PromoteRequest
import com.dalsaLix.storage.data.network.model.request.advertisement.TrackClickActionCancelledRequest
import com.dalsaLix.storage.data.network.model.request.advertisement.TrackClickActionRequest
import com.dalsaLix.storage.data.network.model.request.advertisement.TrackClickActionUndoRequest
import com.dalsaLix.storage.data.network.model.request.advertisement.TrackViewRequest
import com.dalsaLix.storage.data.network.model.response.advertisement.AdvertisementResponse
import com.dalsaLix.storage.data.network.model.response.advertisement.PromoteResponse
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import io.reactivex.Observable
import kotlinx.serialization.json.JsonObject
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/** The own ads backend: ads for a placement, their view and click tracking, and promotions. */
interface AdvertisementApi {

    /**
     * Retrofit omits a header whose value is null, so a missing installation id sends no header at
     * all rather than an empty one.
     */
    @POST("ads/getAd")
    fun getAd(
        @Header(INSTALLATION_ID) installationId: String?,
        @Body request: AdvertisementRequest,
    ): Observable<ApiBaseResponse<AdvertisementResponse>>

    /**
     * Takes the same request and response types as getAd, but at its own path.
     */
    @POST("ads/getFallbackAd")
    fun getFallbackAd(
        @Header(INSTALLATION_ID) installationId: String?,
        @Body request: AdvertisementRequest,
    ): Observable<ApiBaseResponse<AdvertisementResponse>>

    /**
     * The parameter is named token, but it fills the same installation id header as getAd. The
     * four view-tracking calls here share TrackViewRequest and differ only in path.
     */
    @POST("ads/trackLoad")
    fun trackLoad(@Header(INSTALLATION_ID) token: String?, @Body request: TrackViewRequest): Observable<ApiBaseResponse<JsonObject>>

    @POST("ads/trackRender")
    fun trackRender(@Header(INSTALLATION_ID) token: String?, @Body request: TrackViewRequest): Observable<ApiBaseResponse<JsonObject>>

    @POST("ads/trackShow")
    fun trackShow(@Header(INSTALLATION_ID) token: String?, @Body request: TrackViewRequest): Observable<ApiBaseResponse<JsonObject>>

    @POST("ads/trackReturn")
    fun trackReturn(@Header(INSTALLATION_ID) token: String?, @Body request: TrackViewRequest): Observable<ApiBaseResponse<JsonObject>>

    /**
     * Uses its own request type, while keeping the installation id header of the view-tracking
     * calls.
     */
    @POST("ads/trackProfileEvents")
    fun trackProfileEvents(
        @Header(INSTALLATION_ID) token: String?,
        @Body request: AdProfileEventsRequest,
    ): Observable<ApiBaseResponse<JsonObject>>

    /**
     * Click tracking has a request type for the action, its undo and its cancellation. None of
     * them sends the installation id header.
     */
    @POST("ads/trackClickAction")
    fun trackClickAction(@Body request: TrackClickActionRequest): Observable<ApiBaseResponse<JsonObject>>

    @POST("ads/trackClickActionUndo")
    fun trackClickActionUndo(@Body request: TrackClickActionUndoRequest): Observable<ApiBaseResponse<JsonObject>>

    @POST("ads/trackClickActionCancelled")
    fun trackClickActionCancelled(@Body request: TrackClickActionCancelledRequest): Observable<ApiBaseResponse<JsonObject>>

    /**
     * Unlike the tracking calls, this one returns a typed PromoteResponse.
     */
    @POST("ads/promote")
    fun promote(@Body request: PromoteRequest): Observable<ApiBaseResponse<PromoteResponse>>

    companion object {
        // The header name shared by every call that sends the installation id.
        private const val INSTALLATION_ID = "X-Installation-Id"
    }
}
