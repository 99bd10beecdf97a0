package com.dalsaLix.storage.data.repository.klipy

import com.dalsaLix.storage.data.mapper.klipy.mapToDomain
import com.dalsaLix.storage.data.network.api.klipy.KlipyApi
import com.dalsaLix.storage.data.network.handlers.impl.ApiErrorHandler
import com.dalsaLix.storage.data.network.model.request.klipy.SendReportRequest
import com.dalsaLix.storage.data.network.model.request.klipy.ShareRequest
import com.dalsaLix.storage.data.network.model.request.klipy.ViewRequest
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.repository.klipy.KlipyRepository
import com.dalsaLix.storage.domain.storage.PreferenceHelper

/**
 * Every method reads preferenceHelper.klipyUUID as soon as it is called, while the request chain
 * is built, so a later UUID change affects only chains created afterwards. Each chain ends in
 * onErrorReturn, so subscribers get failures as Result.error rather than as a stream error.
 */
class KlipyRepositoryImpl(
    private val klipyApi: KlipyApi,
    private val errorHandler: ApiErrorHandler,
    private val preferenceHelper: PreferenceHelper
) : KlipyRepository {
    /**
     * onErrorReturn comes after both map steps, so an exception thrown by mapToDomain also becomes
     * Result.error; moving it earlier would let mapping failures escape as stream errors. Unlike
     * the list calls, this one takes no offset.
     */
    override fun getAd(
        page: Int,
        locale: String?,
        width: Int?,
        height: Int?,
        duration: Int?,
        limit: Int?
    ) = klipyApi
        .getAd(
            customerID = preferenceHelper.klipyUUID,
            page = page,
            locale = locale,
            width = width,
            height = height,
            duration = duration,
            limit = limit,
        )
        .map { it.payload.mapToDomain() }
        .map(Result::success)
        .onErrorReturn { throwable -> Result.error(errorHandler.handleError(throwable)) }

    /**
     * keyword is a separate input from the query taken by searchGifs, though both map results with
     * the mapper's default and attach the same UUID.
     */
    override fun getGifsByKeyword(
        keyword: String,
        page: Int,
        locale: String?,
        width: Int?,
        height: Int?,
        duration: Int?,
        limit: Int?,
        offset: Int?
    ) = klipyApi
        .getGifsByKeyword(
            keyword = keyword,
            page = page,
            locale = locale,
            width = width,
            height = height,
            duration = duration,
            limit = limit,
            offset = offset,
            customerID = preferenceHelper.klipyUUID,
        )
        .map { it.payload.mapToDomain() }
        .map(Result::success)
        .onErrorReturn { throwable -> Result.error(errorHandler.handleError(throwable)) }

    /**
     * Recent lists pass excludeServiceInfo = true to the mapper, while ad, keyword, trending and
     * search results use the mapper's default; changing the flag here affects only recent clips.
     */
    override fun getRecentClips(
        page: Int,
        width: Int?,
        height: Int?,
        duration: Int?,
        limit: Int?,
        offset: Int?
    ) = klipyApi
        .getRecentClips(
            customerID = preferenceHelper.klipyUUID,
            page = page,
            width = width,
            height = height,
            duration = duration,
            limit = limit,
            offset = offset,
        )
        .map { it.payload.mapToDomain(isEnabledAutoplay = true) }
        .map(Result::success)
        .onErrorReturn { throwable -> Result.error(errorHandler.handleError(throwable)) }

    /**
     * Same mapping rule as getRecentClips: excludeServiceInfo = true, unlike the trending and
     * search calls.
     */
    override fun getRecentGifs(
        page: Int,
        width: Int?,
        height: Int?,
        duration: Int?,
        limit: Int?,
        offset: Int?
    ) = klipyApi
        .getRecentGifs(
            customerID = preferenceHelper.klipyUUID,
            page = page,
            width = width,
            height = height,
            duration = duration,
            limit = limit,
            offset = offset,
        )
        .map { it.payload.mapToDomain(isEnabledAutoplay = true) }
        .map(Result::success)
        .onErrorReturn { throwable -> Result.error(errorHandler.handleError(throwable)) }

    override fun getTrendingClips(
        page: Int,
        locale: String?,
        width: Int?,
        height: Int?,
        duration: Int?,
        limit: Int?,
        offset: Int?
    ) = klipyApi
        .getTrendingClips(
            page = page,
            locale = locale,
            width = width,
            height = height,
            duration = duration,
            limit = limit,
            offset = offset,
            customerID = preferenceHelper.klipyUUID,
        )
        .map { it.payload.mapToDomain() }
        .map(Result::success)
        .onErrorReturn { throwable -> Result.error(errorHandler.handleError(throwable)) }

    override fun getTrendingGifs(
        page: Int,
        locale: String?,
        width: Int?,
        height: Int?,
        duration: Int?,
        limit: Int?,
        offset: Int?
    ) = klipyApi
        .getTrendingGifs(
            page = page,
            locale = locale,
            width = width,
            height = height,
            duration = duration,
            limit = limit,
            offset = offset,
            customerID = preferenceHelper.klipyUUID,
        )
        .map { it.payload.mapToDomain() }
        .map(Result::success)
        .onErrorReturn { throwable -> Result.error(errorHandler.handleError(throwable)) }

    /**
     * The response is discarded and replaced by true, so Result.success(true) only means the
     * request finished without error; no success value is ever false.
     */
    override fun onClipSent(memeId: String) = klipyApi
        .shareClip(
            memeId = memeId,
            body = ShareRequest(customerId = preferenceHelper.klipyUUID),
        )
        .map { true }
        .map(Result::success)
        .onErrorReturn { throwable -> Result.error(errorHandler.handleError(throwable)) }

    /**
     * The UUID travels inside a request body here, as in the share and report calls, while the
     * remove and list calls pass it as the customerID argument.
     */
    override fun onClipViewed(memeId: String) = klipyApi
        .viewClip(
            memeId = memeId,
            body = ViewRequest(customerId = preferenceHelper.klipyUUID),
        )
        .map { true }
        .map(Result::success)
        .onErrorReturn { throwable -> Result.error(errorHandler.handleError(throwable)) }

    override fun onGifSent(memeId: String) = klipyApi
        .shareGif(
            memeId = memeId,
            body = ShareRequest(customerId = preferenceHelper.klipyUUID),
        )
        .map { true }
        .map(Result::success)
        .onErrorReturn { throwable -> Result.error(errorHandler.handleError(throwable)) }

    override fun onGifViewed(memeId: String) = klipyApi
        .viewGif(
            memeId = memeId,
            body = ViewRequest(customerId = preferenceHelper.klipyUUID),
        )
        .map { true }
        .map(Result::success)
        .onErrorReturn { throwable -> Result.error(errorHandler.handleError(throwable)) }

    /**
     * The UUID is passed directly as customerID rather than in a body. Any non-error response
     * yields Result.success(true), whether or not the item was actually in the recent list.
     */
    override fun removeRecentClip(memeId: String) = klipyApi
        .removeRecentClip(
            memeId = memeId,
            customerID = preferenceHelper.klipyUUID,
        )
        .map { true }
        .map(Result::success)
        .onErrorReturn { throwable -> Result.error(errorHandler.handleError(throwable)) }

    /**
     * Same shape as removeRecentClip, against the gif endpoint.
     */
    override fun removeRecentGif(memeId: String) = klipyApi
        .removeRecentGif(
            memeId = memeId,
            customerID = preferenceHelper.klipyUUID,
        )
        .map { true }
        .map(Result::success)
        .onErrorReturn { throwable -> Result.error(errorHandler.handleError(throwable)) }

    override fun searchClips(
        query: String,
        page: Int,
        locale: String?,
        width: Int?,
        height: Int?,
        duration: Int?,
        limit: Int?,
        offset: Int?
    ) = klipyApi
        .searchClips(
            page = page,
            query = query,
            locale = locale,
            width = width,
            height = height,
            duration = duration,
            limit = limit,
            offset = offset,
            customerID = preferenceHelper.klipyUUID,
        )
        .map { it.payload.mapToDomain() }
        .map(Result::success)
        .onErrorReturn { throwable -> Result.error(errorHandler.handleError(throwable)) }

    override fun searchGifs(
        query: String,
        page: Int,
        locale: String?,
        width: Int?,
        height: Int?,
        duration: Int?,
        limit: Int?,
        offset: Int?
    ) = klipyApi
        .searchGifs(
            page = page,
            query = query,
            locale = locale,
            width = width,
            height = height,
            duration = duration,
            limit = limit,
            offset = offset,
            customerID = preferenceHelper.klipyUUID,
        )
        .map { it.payload.mapToDomain() }
        .map(Result::success)
        .onErrorReturn { throwable -> Result.error(errorHandler.handleError(throwable)) }

    /**
     * reason is forwarded unchanged. Empty or blank values are not rejected here, so any check on
     * them has to happen before this call.
     */
    override fun sendClipReport(memeId: String, reason: String) = klipyApi
        .sendClipReport(
            memeId = memeId,
            body = SendReportRequest(
                customerId = preferenceHelper.klipyUUID,
                reason = reason,
            ),
        )
        .map { true }
        .map(Result::success)
        .onErrorReturn { throwable -> Result.error(errorHandler.handleError(throwable)) }

    override fun sendGifReport(memeId: String, reason: String) = klipyApi
        .sendGifReport(
            memeId = memeId,
            body = SendReportRequest(
                customerId = preferenceHelper.klipyUUID,
                reason = reason,
            ),
        )
        .map { true }
        .map(Result::success)
        .onErrorReturn { throwable -> Result.error(errorHandler.handleError(throwable)) }
}
