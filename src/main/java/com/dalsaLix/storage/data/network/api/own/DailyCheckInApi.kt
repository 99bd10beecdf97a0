/*
 * Declares the daily check-in endpoints as Retrofit POST calls that emit ApiBaseResponse wrappers.
 * Calls that need no input take a JsonObject body that defaults to the shared EMPTY object, so
 * Kotlin callers may omit it and the POST still sends an empty JSON object. Calls under the debug
 * path reuse the same wrappers and mostly return a bare JsonObject.
 */
package com.dalsaLix.storage.data.network.api.own

import com.dalsaLix.storage.data.network.model.request.daily_checkin.IncrementAdCounterRequest
import com.dalsaLix.storage.data.network.model.request.daily_checkin.SetCurrentDayRequest
import com.dalsaLix.storage.data.network.model.request.daily_checkin.WatchAdRequest
import com.dalsaLix.storage.data.network.model.request.daily_checkin.WatchAdSimpleRequest
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.network.model.response.daily_checkin.GetCombinedStatusResponse
import com.dalsaLix.storage.data.network.model.response.daily_checkin.RewardResponse
import io.reactivex.Observable
import kotlinx.serialization.json.JsonObject
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

/** The daily check-in: a streak of days, each completed by watching ads, with rewards; the reset calls are debug tools. */
interface DailyCheckInApi {
    /**
     * webhookOnly goes as a query parameter beside the body. The combined status response is
     * typed, unlike the bare JsonObject most other calls return.
     */
    @POST("dailyCheckin/getStatus")
    fun getDailyCheckInStatusWithReward(
        @Query("webhookOnly") isWebhookOnly: Boolean,
        @Body request: JsonObject = EMPTY,
    ): Observable<ApiBaseResponse<GetCombinedStatusResponse>>

    /**
     * Returns the reward list inside the wrapper, typed as a list of RewardResponse.
     */
    @POST("dailyCheckin/listRewards")
    fun listRewards(@Body request: JsonObject = EMPTY): Observable<ApiBaseResponse<List<RewardResponse>>>

    /**
     * Two ad-watch reports exist: this one with WatchAdRequest, and watchAdSimple with its own
     * lighter request type.
     */
    @POST("dailyCheckin/watchAd")
    fun watchAd(@Body request: WatchAdRequest): Observable<ApiBaseResponse<JsonObject>>

    @POST("dailyCheckin/watchAdSimple")
    fun watchAdSimple(@Body request: WatchAdSimpleRequest): Observable<ApiBaseResponse<JsonObject>>

    /**
     * Reports a counter increment through its own request type, separate from the ad-watch calls.
     */
    @POST("dailyCheckin/incrementCounter")
    fun incrementCounter(@Body request: IncrementAdCounterRequest): Observable<ApiBaseResponse<JsonObject>>

    /**
     * Returns the rolled reward as a RewardResponse, while claimSpecialReward returns only a bare
     * JsonObject.
     */
    @POST("dailyCheckin/rollSpecialReward")
    fun rollSpecialReward(@Body request: JsonObject = EMPTY): Observable<ApiBaseResponse<RewardResponse>>

    @POST("dailyCheckin/claimSpecialReward")
    fun claimSpecialReward(@Body request: JsonObject = EMPTY): Observable<ApiBaseResponse<JsonObject>>

    /**
     * Takes the same WatchAdRequest as watchAd, but posts it to a debug path.
     */
    @POST("dailyCheckin/debug/fakeWatchAd")
    fun fakeWatchAd(@Body request: WatchAdRequest): Observable<ApiBaseResponse<JsonObject>>

    @POST("dailyCheckin/debug/resetFull")
    fun resetFull(@Body request: JsonObject = EMPTY): Observable<ApiBaseResponse<JsonObject>>

    @POST("dailyCheckin/debug/resetCooldown")
    fun resetCooldown(@Body request: JsonObject = EMPTY): Observable<ApiBaseResponse<JsonObject>>

    /**
     * The only debug reset that takes a typed body instead of the empty default.
     */
    @POST("dailyCheckin/debug/setCurrentDay")
    fun setCurrentDay(@Body request: SetCurrentDayRequest): Observable<ApiBaseResponse<JsonObject>>

    @POST("dailyCheckin/debug/resetFullSpecialRewards")
    fun resetFullSpecialRewards(@Body request: JsonObject = EMPTY): Observable<ApiBaseResponse<JsonObject>>

    @POST("dailyCheckin/debug/resetTodayViews")
    fun resetTodayViews(@Body request: JsonObject = EMPTY): Observable<ApiBaseResponse<JsonObject>>

    @POST("dailyCheckin/debug/simulateDayTransition")
    fun simulateDayTransition(@Body request: JsonObject = EMPTY): Observable<ApiBaseResponse<JsonObject>>

    companion object {
        // A single immutable empty object shared by all default bodies; kotlinx.serialization
        // writes it as an empty JSON object.
        private val EMPTY = JsonObject(emptyMap())
    }
}
