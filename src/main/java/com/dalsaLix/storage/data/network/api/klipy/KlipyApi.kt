/*
 * Declares the Retrofit endpoints for Klipy clips and GIFs: paged trending, keyword, search and
 * recent lists, one ad lookup, removal from the recent list, and view, share and report events.
 * Each clip route has a GIF twin under the "gifs/" prefix. Every call returns an RxJava
 * Observable. The list calls page with page and per_page, and per_page defaults to 16 for Kotlin
 * callers. Retrofit drops a query parameter passed as null, so a null locale or null ad bounds
 * leave those keys off the URL.
 */
package com.dalsaLix.storage.data.network.api.klipy

import com.dalsaLix.storage.data.network.model.request.klipy.SendReportRequest
import com.dalsaLix.storage.data.network.model.request.klipy.ShareRequest
import com.dalsaLix.storage.data.network.model.request.klipy.ViewRequest
import com.dalsaLix.storage.data.network.model.response.base.KlipyApiBaseResponse
import com.dalsaLix.storage.data.network.model.response.klipy.KlipyAdResponse
import com.dalsaLix.storage.data.network.model.response.klipy.KlipyClipsPageResponse
import com.dalsaLix.storage.data.network.model.response.klipy.KlipyGifsPageResponse
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface KlipyApi {

    /**
     * The keyword is a path segment, so Retrofit percent-encodes it rather than adding route
     * levels; for example, a slash becomes %2F. This route has no clip counterpart.
     */
    @GET("gifs/trending/{keyword}")
    fun getGifsByKeyword(@Path("keyword") keyword: String,
                         @Query("page") page: Int,
                         @Query("per_page") count: Int = 16,
                         @Query("locale") locale: String?,
                         @Query("ad-position") adPosition: Int?,
                         @Query("ad-min-width") minAdWidth: Int?,
                         @Query("ad-max-width") maxAdWidth: Int?,
                         @Query("ad-min-height") minAdHeight: Int?,
                         @Query("ad-max-height") maxAdHeight: Int?,
                         @Query("customer_id") uuid: String
    ): Observable<KlipyApiBaseResponse<KlipyGifsPageResponse>>

    /**
     * The customer id goes in the path and the item's slug goes in the slug query. The report,
     * share and view calls differ: they put the slug in the path.
     */
    @DELETE("recent/{customer_id}")
    fun removeRecentClip(@Path("customer_id") uuid: String, @Query("slug") memeId: String): Observable<Unit>

    /**
     * GIF twin of removeRecentClip, with the same argument placement.
     */
    @DELETE("gifs/recent/{customer_id}")
    fun removeRecentGif(@Path("customer_id") uuid: String, @Query("slug") memeId: String): Observable<Unit>

    /**
     * Clip search sends the text in q. Retrofit URL-encodes query values, so callers pass raw
     * text.
     */
    @GET("search")
    fun searchClips(
        @Query("page") page: Int,
        @Query("per_page") count: Int = 16,
        @Query("q") query: String,
        @Query("locale") locale: String?,
        @Query("ad-position") adPosition: Int?,
        @Query("ad-min-width") minAdWidth: Int?,
        @Query("ad-max-width") maxAdWidth: Int?,
        @Query("ad-min-height") minAdHeight: Int?,
        @Query("ad-max-height") maxAdHeight: Int?,
        @Query("customer_id") uuid: String
    ): Observable<KlipyApiBaseResponse<KlipyClipsPageResponse>>

    /**
     * GIF twin of searchClips, with the same query and ad arguments.
     */
    @GET("gifs/search")
    fun searchGifs(
        @Query("page") page: Int,
        @Query("per_page") count: Int = 16,
        @Query("q") query: String,
        @Query("locale") locale: String?,
        @Query("ad-position") adPosition: Int?,
        @Query("ad-min-width") minAdWidth: Int?,
        @Query("ad-max-width") maxAdWidth: Int?,
        @Query("ad-min-height") minAdHeight: Int?,
        @Query("ad-max-height") maxAdHeight: Int?,
        @Query("customer_id") uuid: String
    ): Observable<KlipyApiBaseResponse<KlipyGifsPageResponse>>

    /**
     * Fetches one ad. Unlike the list calls it sends no ad-position, and customer_id is its first
     * argument rather than its last, so callers passing arguments by position must follow this
     * order.
     */
    @GET("advertisements/single")
    fun getAd(@Query("customer_id") uuid: String,
              @Query("page") page: Int,
              @Query("per_page") count: Int = 16,
              @Query("locale") locale: String?,
              @Query("ad-min-width") minAdWidth: Int?,
              @Query("ad-max-width") maxAdWidth: Int?,
              @Query("ad-min-height") minAdHeight: Int?,
              @Query("ad-max-height") maxAdHeight: Int?
    ): Observable<KlipyApiBaseResponse<KlipyAdResponse>>

    /**
     * period defaults to "day" and is always sent, because the default is a non-null string. The
     * GIF twin takes no period parameter.
     */
    @GET("trending")
    fun getTrendingClips(@Query("page") page: Int,
                         @Query("per_page") count: Int = 16,
                     @Query("period") period: String = "day",
                     @Query("locale") locale: String?,
                     @Query("ad-position") adPosition: Int?,
                     @Query("ad-min-width") minAdWidth: Int?,
                     @Query("ad-max-width") maxAdWidth: Int?,
                     @Query("ad-min-height") minAdHeight: Int?,
                     @Query("ad-max-height") maxAdHeight: Int?,
                     @Query("customer_id") uuid: String
    ): Observable<KlipyApiBaseResponse<KlipyClipsPageResponse>>

    @GET("gifs/trending")
    fun getTrendingGifs(@Query("page") page: Int,
                        @Query("per_page") count: Int = 16,
                     @Query("locale") locale: String?,
                     @Query("ad-position") adPosition: Int?,
                     @Query("ad-min-width") minAdWidth: Int?,
                     @Query("ad-max-width") maxAdWidth: Int?,
                     @Query("ad-min-height") minAdHeight: Int?,
                     @Query("ad-max-height") maxAdHeight: Int?,
                     @Query("customer_id") uuid: String
    ): Observable<KlipyApiBaseResponse<KlipyGifsPageResponse>>

    /**
     * Here the customer id sits in the path, not in a query as it does for trending and search,
     * and no locale is sent.
     */
    @GET("recent/{customer_id}")
    fun getRecentClips(@Path("customer_id") uuid: String,
                       @Query("page") page: Int,
                       @Query("per_page") count: Int = 16,
                   @Query("ad-position") adPosition: Int?,
                   @Query("ad-min-width") minAdWidth: Int?,
                   @Query("ad-max-width") maxAdWidth: Int?,
                   @Query("ad-min-height") minAdHeight: Int?,
                   @Query("ad-max-height") maxAdHeight: Int?,
    ): Observable<KlipyApiBaseResponse<KlipyClipsPageResponse>>

    @GET("gifs/recent/{customer_id}")
    fun getRecentGifs(@Path("customer_id") uuid: String,
                      @Query("page") page: Int,
                      @Query("per_page") count: Int = 16,
                   @Query("ad-position") adPosition: Int?,
                   @Query("ad-min-width") minAdWidth: Int?,
                   @Query("ad-max-width") maxAdWidth: Int?,
                   @Query("ad-min-height") minAdHeight: Int?,
                   @Query("ad-max-height") maxAdHeight: Int?,
    ): Observable<KlipyApiBaseResponse<KlipyGifsPageResponse>>

    /**
     * The response body is mapped to Unit, so the Observable only reports whether the call
     * succeeded or failed.
     */
    @POST("report/{slug}")
    fun sendClipReport(@Path("slug") memeId: String, @Body request: SendReportRequest): Observable<Unit>

    @POST("gifs/report/{slug}")
    fun sendGifReport(@Path("slug") memeId: String, @Body request: SendReportRequest): Observable<Unit>

    /**
     * Share and view events follow the report pattern: slug in the path, details in a request
     * body, Unit result.
     */
    @POST("share/{slug}")
    fun shareClip(@Path("slug") memeId: String, @Body request: ShareRequest): Observable<Unit>

    @POST("gifs/share/{slug}")
    fun shareGif(@Path("slug") memeId: String, @Body request: ShareRequest): Observable<Unit>

    @POST("view/{slug}")
    fun viewClip(@Path("slug") memeId: String, @Body request: ViewRequest): Observable<Unit>

    @POST("gifs/view/{slug}")
    fun viewGif(@Path("slug") memeId: String, @Body request: ViewRequest): Observable<Unit>

    companion object {

    }
}
