/*
 * Adapts the Klipy network API to the domain KlipyRepository. Each method forwards its arguments
 * to the matching KlipyApi call and adds preferenceHelper.klipyUUID, then converts the reply and
 * wraps it in Result.success. Every stream then passes through handleError with the shared
 * ApiErrorHandler. Listing methods map the response payload to KlipyAd or KlipyMemesPage. Action
 * methods (share, view, remove, report) ignore the response body and emit true. The UUID is read
 * when a method is called, because it is a call argument, so later resubscribing to the returned
 * Observable keeps the value read at that moment.
 */
package com.dalsaLix.storage.data.repository.klipy

import com.dalsaLix.storage.data.mapper.klipy.mapToDomain
import com.dalsaLix.storage.data.network.api.klipy.KlipyApi
import com.dalsaLix.storage.data.network.handlers.impl.ApiErrorHandler
import com.dalsaLix.storage.data.network.model.request.klipy.SendReportRequest
import com.dalsaLix.storage.data.network.model.request.klipy.ShareRequest
import com.dalsaLix.storage.data.network.model.request.klipy.ViewRequest
import com.dalsaLix.storage.data.utils.extentions.handleError
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.klipy.KlipyAd
import com.dalsaLix.storage.domain.model.klipy.KlipyMemesPage
import com.dalsaLix.storage.domain.repository.klipy.KlipyRepository
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import io.reactivex.Observable

/**
 * Holds only its three injected dependencies and changes no state, so every method can be called
 * in any order and repeated without effects inside this class.
 */
class KlipyRepositoryImpl(
    private val klipyApi: KlipyApi,
    private val errorHandler: ApiErrorHandler,
    private val preferenceHelper: PreferenceHelper
) : KlipyRepository {
    /**
     * Fetches one ad for the given page. The nullable locale and size bounds go to the API
     * unchanged; this class adds no defaults. The order is unwrap payload, map to domain, wrap in
     * success, then handleError, so an exception thrown inside mapToDomain also reaches the error
     * handler.
     */
    override fun getAd(
        page: Int,
        locale: String?,
        minAdWidth: Int?,
        maxAdWidth: Int?,
        minAdHeight: Int?,
        maxAdHeight: Int?
    ): Observable<Result<KlipyAd>> = klipyApi
        .getAd(
            uuid = preferenceHelper.klipyUUID,
            page = page,
            locale = locale,
            minAdWidth = minAdWidth,
            maxAdWidth = maxAdWidth,
            minAdHeight = minAdHeight,
            maxAdHeight = maxAdHeight,
        )
        .map { it.payload.mapToDomain() }
        .map { Result.success(it) }
        .handleError(errorHandler)

    /**
     * Runs a keyword query with the same nullable ad parameters as the other listings. adPosition
     * is forwarded as given, so any placement of an ad within the page is left to the API and the
     * mapper.
     */
    override fun getGifsByKeyword(
        keyword: String,
        page: Int,
        locale: String?,
        adPosition: Int?,
        minAdWidth: Int?,
        maxAdWidth: Int?,
        minAdHeight: Int?,
        maxAdHeight: Int?
    ): Observable<Result<KlipyMemesPage>> = klipyApi
        .getGifsByKeyword(
            keyword = keyword,
            page = page,
            locale = locale,
            adPosition = adPosition,
            minAdWidth = minAdWidth,
            maxAdWidth = maxAdWidth,
            minAdHeight = minAdHeight,
            maxAdHeight = maxAdHeight,
            uuid = preferenceHelper.klipyUUID,
        )
        .map { it.payload.mapToDomain() }
        .map { Result.success(it) }
        .handleError(errorHandler)

    /**
     * Lists the user's recent clips. Unlike the trending, search and keyword listings, it calls
     * mapToDomain with isEnabledAutoplay = true. Changing that argument here changes only the
     * recent lists, not the others.
     */
    override fun getRecentClips(
        page: Int,
        adPosition: Int?,
        minAdWidth: Int?,
        maxAdWidth: Int?,
        minAdHeight: Int?,
        maxAdHeight: Int?
    ): Observable<Result<KlipyMemesPage>> = klipyApi
        .getRecentClips(
            uuid = preferenceHelper.klipyUUID,
            page = page,
            adPosition = adPosition,
            minAdWidth = minAdWidth,
            maxAdWidth = maxAdWidth,
            minAdHeight = minAdHeight,
            maxAdHeight = maxAdHeight,
        )
        .map { it.payload.mapToDomain(isEnabledAutoplay = true) }
        .map { Result.success(it) }
        .handleError(errorHandler)

    /**
     * Same flow as getRecentClips but for GIFs, also mapped with isEnabledAutoplay = true. It
     * takes no locale, matching the recent-clips call.
     */
    override fun getRecentGifs(
        page: Int,
        adPosition: Int?,
        minAdWidth: Int?,
        maxAdWidth: Int?,
        minAdHeight: Int?,
        maxAdHeight: Int?
    ): Observable<Result<KlipyMemesPage>> = klipyApi
        .getRecentGifs(
            uuid = preferenceHelper.klipyUUID,
            page = page,
            adPosition = adPosition,
            minAdWidth = minAdWidth,
            maxAdWidth = maxAdWidth,
            minAdHeight = minAdHeight,
            maxAdHeight = maxAdHeight,
        )
        .map { it.payload.mapToDomain(isEnabledAutoplay = true) }
        .map { Result.success(it) }
        .handleError(errorHandler)

    /**
     * Trending clips take a locale, which the recent lists do not. The page is mapped with
     * mapToDomain's default arguments.
     */
    override fun getTrendingClips(
        page: Int,
        locale: String?,
        adPosition: Int?,
        minAdWidth: Int?,
        maxAdWidth: Int?,
        minAdHeight: Int?,
        maxAdHeight: Int?
    ): Observable<Result<KlipyMemesPage>> = klipyApi
        .getTrendingClips(
            page = page,
            locale = locale,
            adPosition = adPosition,
            minAdWidth = minAdWidth,
            maxAdWidth = maxAdWidth,
            minAdHeight = minAdHeight,
            maxAdHeight = maxAdHeight,
            uuid = preferenceHelper.klipyUUID,
        )
        .map { it.payload.mapToDomain() }
        .map { Result.success(it) }
        .handleError(errorHandler)

    /**
     * Mirrors getTrendingClips for GIFs. Any change to the request or the mapping usually needs
     * the same edit there to keep the two listings consistent.
     */
    override fun getTrendingGifs(
        page: Int,
        locale: String?,
        adPosition: Int?,
        minAdWidth: Int?,
        maxAdWidth: Int?,
        minAdHeight: Int?,
        maxAdHeight: Int?
    ): Observable<Result<KlipyMemesPage>> = klipyApi
        .getTrendingGifs(
            page = page,
            locale = locale,
            adPosition = adPosition,
            minAdWidth = minAdWidth,
            maxAdWidth = maxAdWidth,
            minAdHeight = minAdHeight,
            maxAdHeight = maxAdHeight,
            uuid = preferenceHelper.klipyUUID,
        )
        .map { it.payload.mapToDomain() }
        .map { Result.success(it) }
        .handleError(errorHandler)

    /**
     * Reports that a clip was shared by sending the UUID in a ShareRequest body. map { true }
     * turns each emitted API response into true whatever its content, so callers learn only that
     * the call succeeded.
     */
    override fun onClipSent(memeId: String): Observable<Result<Boolean>> = klipyApi
        .shareClip(
            memeId = memeId,
            request = ShareRequest(uuid = preferenceHelper.klipyUUID),
        )
        .map { true }
        .map { Result.success(it) }
        .handleError(errorHandler)

    /**
     * Same shape as onClipSent, but the UUID goes in a ViewRequest body to the view endpoint.
     */
    override fun onClipViewed(memeId: String): Observable<Result<Boolean>> = klipyApi
        .viewClip(
            memeId = memeId,
            request = ViewRequest(uuid = preferenceHelper.klipyUUID),
        )
        .map { true }
        .map { Result.success(it) }
        .handleError(errorHandler)

    /**
     * GIF counterpart of onClipSent. It builds the same ShareRequest but targets shareGif.
     */
    override fun onGifSent(memeId: String): Observable<Result<Boolean>> = klipyApi
        .shareGif(
            memeId = memeId,
            request = ShareRequest(uuid = preferenceHelper.klipyUUID),
        )
        .map { true }
        .map { Result.success(it) }
        .handleError(errorHandler)

    /**
     * GIF counterpart of onClipViewed. Both build a ViewRequest from the UUID alone.
     */
    override fun onGifViewed(memeId: String): Observable<Result<Boolean>> = klipyApi
        .viewGif(
            memeId = memeId,
            request = ViewRequest(uuid = preferenceHelper.klipyUUID),
        )
        .map { true }
        .map { Result.success(it) }
        .handleError(errorHandler)

    /**
     * Unlike share, view and report, this passes the UUID as a direct argument instead of inside a
     * request object. Keep that in mind if the API signature changes.
     */
    override fun removeRecentClip(memeId: String): Observable<Result<Boolean>> = klipyApi
        .removeRecentClip(
            memeId = memeId,
            uuid = preferenceHelper.klipyUUID,
        )
        .map { true }
        .map { Result.success(it) }
        .handleError(errorHandler)

    /**
     * GIF counterpart of removeRecentClip. A success emits true, and a failure goes through
     * handleError.
     */
    override fun removeRecentGif(memeId: String): Observable<Result<Boolean>> = klipyApi
        .removeRecentGif(
            memeId = memeId,
            uuid = preferenceHelper.klipyUUID,
        )
        .map { true }
        .map { Result.success(it) }
        .handleError(errorHandler)

    /**
     * Free-text clip search. It forwards query with the same locale and ad parameters as the
     * trending listing and maps with default arguments.
     */
    override fun searchClips(
        query: String,
        page: Int,
        locale: String?,
        adPosition: Int?,
        minAdWidth: Int?,
        maxAdWidth: Int?,
        minAdHeight: Int?,
        maxAdHeight: Int?
    ): Observable<Result<KlipyMemesPage>> = klipyApi
        .searchClips(
            page = page,
            query = query,
            locale = locale,
            adPosition = adPosition,
            minAdWidth = minAdWidth,
            maxAdWidth = maxAdWidth,
            minAdHeight = minAdHeight,
            maxAdHeight = maxAdHeight,
            uuid = preferenceHelper.klipyUUID,
        )
        .map { it.payload.mapToDomain() }
        .map { Result.success(it) }
        .handleError(errorHandler)

    /**
     * GIF counterpart of searchClips, built from the same arguments and the same mapping chain.
     */
    override fun searchGifs(
        query: String,
        page: Int,
        locale: String?,
        adPosition: Int?,
        minAdWidth: Int?,
        maxAdWidth: Int?,
        minAdHeight: Int?,
        maxAdHeight: Int?
    ): Observable<Result<KlipyMemesPage>> = klipyApi
        .searchGifs(
            page = page,
            query = query,
            locale = locale,
            adPosition = adPosition,
            minAdWidth = minAdWidth,
            maxAdWidth = maxAdWidth,
            minAdHeight = minAdHeight,
            maxAdHeight = maxAdHeight,
            uuid = preferenceHelper.klipyUUID,
        )
        .map { it.payload.mapToDomain() }
        .map { Result.success(it) }
        .handleError(errorHandler)

    /**
     * Sends a clip report whose SendReportRequest carries both the UUID and the caller's reason
     * string unchanged. No check is made here for a blank reason.
     */
    override fun sendClipReport(memeId: String, reason: String): Observable<Result<Boolean>> = klipyApi
        .sendClipReport(
            memeId = memeId,
            request = SendReportRequest(
                uuid = preferenceHelper.klipyUUID,
                reason = reason,
            ),
        )
        .map { true }
        .map { Result.success(it) }
        .handleError(errorHandler)

    /**
     * GIF counterpart of sendClipReport. It builds the same request object, and the result is
     * reduced to true on success.
     */
    override fun sendGifReport(memeId: String, reason: String): Observable<Result<Boolean>> = klipyApi
        .sendGifReport(
            memeId = memeId,
            request = SendReportRequest(
                uuid = preferenceHelper.klipyUUID,
                reason = reason,
            ),
        )
        .map { true }
        .map { Result.success(it) }
        .handleError(errorHandler)
}
