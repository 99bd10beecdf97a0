/*
 * Declares paged GIF and clip queries (trending, search, recent, by keyword) that return
 * KlipyMemesPage, an ad query that returns KlipyAd, and send, view, report and recent-removal
 * calls keyed by memeId that answer with a Boolean. Every call returns an Observable of Result.
 * The page queries end with the same group of nullable ad parameters: an ad position and the
 * minimum and maximum ad width and height.
 */
package com.dalsaLix.storage.domain.repository.klipy

import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.klipy.KlipyAd
import com.dalsaLix.storage.domain.model.klipy.KlipyMemesPage
import io.reactivex.Observable

interface KlipyRepository {

    /**
     * Only page and locale are required. Every trailing Int? parameter accepts null.
     */
    fun getTrendingGifs(
        page: Int,
        locale: String?,
        adPosition: Int?,
        minAdWidth: Int?,
        maxAdWidth: Int?,
        minAdHeight: Int?,
        maxAdHeight: Int?
    ): Observable<Result<KlipyMemesPage>>

    /**
     * Takes the same parameters as getTrendingGifs; only the kind of media differs.
     */
    fun getTrendingClips(
        page: Int,
        locale: String?,
        adPosition: Int?,
        minAdWidth: Int?,
        maxAdWidth: Int?,
        minAdHeight: Int?,
        maxAdHeight: Int?
    ): Observable<Result<KlipyMemesPage>>

    /**
     * query comes before page; the other parameters match the trending calls.
     */
    fun searchGifs(
        query: String,
        page: Int,
        locale: String?,
        adPosition: Int?,
        minAdWidth: Int?,
        maxAdWidth: Int?,
        minAdHeight: Int?,
        maxAdHeight: Int?
    ): Observable<Result<KlipyMemesPage>>

    fun searchClips(
        query: String,
        page: Int,
        locale: String?,
        adPosition: Int?,
        minAdWidth: Int?,
        maxAdWidth: Int?,
        minAdHeight: Int?,
        maxAdHeight: Int?
    ): Observable<Result<KlipyMemesPage>>

    /**
     * The recent queries take no locale, unlike the trending and search calls.
     */
    fun getRecentGifs(
        page: Int,
        adPosition: Int?,
        minAdWidth: Int?,
        maxAdWidth: Int?,
        minAdHeight: Int?,
        maxAdHeight: Int?
    ): Observable<Result<KlipyMemesPage>>

    fun getRecentClips(
        page: Int,
        adPosition: Int?,
        minAdWidth: Int?,
        maxAdWidth: Int?,
        minAdHeight: Int?,
        maxAdHeight: Int?
    ): Observable<Result<KlipyMemesPage>>

    /**
     * Same shape as searchGifs, with a keyword in place of the query; this interface has no clip
     * version of it.
     */
    fun getGifsByKeyword(
        keyword: String,
        page: Int,
        locale: String?,
        adPosition: Int?,
        minAdWidth: Int?,
        maxAdWidth: Int?,
        minAdHeight: Int?,
        maxAdHeight: Int?
    ): Observable<Result<KlipyMemesPage>>

    /**
     * Mirrors getTrendingGifs but has no adPosition parameter.
     */
    fun getAd(
        page: Int,
        locale: String?,
        minAdWidth: Int?,
        maxAdWidth: Int?,
        minAdHeight: Int?,
        maxAdHeight: Int?
    ): Observable<Result<KlipyAd>>

    /**
     * The event calls come in Gif and Clip pairs that take the same memeId argument, so the caller
     * picks the variant that matches the item's kind.
     */
    fun onGifSent(memeId: String): Observable<Result<Boolean>>

    fun onClipSent(memeId: String): Observable<Result<Boolean>>

    fun onGifViewed(memeId: String): Observable<Result<Boolean>>

    fun onClipViewed(memeId: String): Observable<Result<Boolean>>

    /**
     * reason is a plain String, so no set type limits what may be sent.
     */
    fun sendGifReport(memeId: String, reason: String): Observable<Result<Boolean>>

    fun sendClipReport(memeId: String, reason: String): Observable<Result<Boolean>>

    fun removeRecentGif(memeId: String): Observable<Result<Boolean>>

    fun removeRecentClip(memeId: String): Observable<Result<Boolean>>

}
