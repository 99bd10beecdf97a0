/*
 * Declares the profile marks endpoints as Retrofit calls wrapped in ApiBaseResponse. Styles can be
 * fetched for one profile or a batch, the icon list comes from a bodiless GET, and setting a mark
 * returns a bare JsonObject.
 */
package com.dalsaLix.storage.data.network.api.own

import com.dalsaLix.storage.data.network.model.request.profile_mark.GetProfileStyleBatchRequest
import com.dalsaLix.storage.data.network.model.request.profile_mark.GetProfileStyleRequest
import com.dalsaLix.storage.data.network.model.request.profile_mark.SetProfileMarkRequest
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.network.model.response.profile_mark.GetProfileMarkIconsResponse
import com.dalsaLix.storage.data.network.model.response.profile_mark.GetProfileStyleBatchResponse
import com.dalsaLix.storage.data.network.model.response.profile_mark.GetProfileStyleResponse
import kotlinx.serialization.json.JsonObject
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/** The profile marks backend: users' styles, the icons to choose from, and setting one's own mark. */
interface ProfileMarkApi {
    /**
     * Sends one profile in the request and gets that profile's style back.
     */
    @POST("profileMarks/getProfileStyle")
    fun getProfileStyle(@Body request: GetProfileStyleRequest): Observable<ApiBaseResponse<GetProfileStyleResponse>>

    /**
     * The batch call posts to the getProfileMarks path even though the method is named for styles;
     * the request carries several profiles.
     */
    @POST("profileMarks/getProfileMarks")
    fun getProfileStyles(@Body request: GetProfileStyleBatchRequest): Observable<ApiBaseResponse<GetProfileStyleBatchResponse>>

    /**
     * The only GET here; it takes no arguments.
     */
    @GET("profileMarks/getIcons")
    fun getProfileMarkIcons(): Observable<ApiBaseResponse<GetProfileMarkIconsResponse>>

    /**
     * The result is read as a bare JsonObject, so only success or failure reaches the caller.
     */
    @POST("profileMarks/setProfileMark")
    fun setProfileMark(@Body request: SetProfileMarkRequest): Observable<ApiBaseResponse<JsonObject>>
}
