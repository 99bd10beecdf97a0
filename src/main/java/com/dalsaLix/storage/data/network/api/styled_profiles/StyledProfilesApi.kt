package com.dalsaLix.storage.data.network.api.styled_profiles

import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header

/** The filter of users with a styled profile, as one binary file. */
interface StyledProfilesApi {
    @GET("styledProfiles/bloom")
    fun getStyledProfilesBloom(@Header("If-Modified-Since") ifModifiedSince: String?): Observable<Response<ResponseBody>>
}
