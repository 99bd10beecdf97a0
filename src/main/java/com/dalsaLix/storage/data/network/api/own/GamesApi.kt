/*
 * Reports rewarded ads watched in games and reads the reply as a bare JsonObject inside the
 * wrapper.
 */
package com.dalsaLix.storage.data.network.api.own

import com.dalsaLix.storage.data.network.model.request.games.SubmitRewardedAdsRequest
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import io.reactivex.Observable
import kotlinx.serialization.json.JsonObject
import retrofit2.http.Body
import retrofit2.http.POST

interface GamesApi {
    @POST("games/submitRewardedAds")
    fun submitRewardedAds(@Body request: SubmitRewardedAdsRequest): Observable<ApiBaseResponse<JsonObject>>
}
