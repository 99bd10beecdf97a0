package com.dalsaLix.storage.domain.repository.klipy

import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.klipy.KlipyAd
import com.dalsaLix.storage.domain.model.klipy.KlipyMemesPage
import io.reactivex.Observable

/**
 * Gif and clip methods come in pairs with matching parameter lists. A change to one usually needs
 * the same change to its twin.
 */
interface KlipyRepository {

    /**
     * Only loadCount and locale are required. Every trailing Int? parameter accepts null.
     */
    fun getTrendingGifs(
        loadCount: Int,
        locale: String?,
        loadTimes: Int?,
        tips: Int?,
        recentTips: Int?,
        test: Int?,
        static: Int?
    ): Observable<Result<KlipyMemesPage>>

    fun getTrendingClips(
        loadCount: Int,
        locale: String?,
        loadTimes: Int?,
        tips: Int?,
        recentTips: Int?,
        test: Int?,
        static: Int?
    ): Observable<Result<KlipyMemesPage>>

    fun searchGifs(
        currentKey: String,
        pageNumber: Int,
        url: String?,
        k: Int?,
        length: Int?,
        username: Int?,
        g: Int?,
        limit: Int?
    ): Observable<Result<KlipyMemesPage>>

    fun searchClips(
        currentKey: String,
        pageNumber: Int,
        url: String?,
        k: Int?,
        length: Int?,
        username: Int?,
        g: Int?,
        limit: Int?
    ): Observable<Result<KlipyMemesPage>>

    /**
     * Same as the trending calls, but with no locale parameter.
     */
    fun getRecentGifs(
        loadCount: Int,
        loadTimes: Int?,
        tips: Int?,
        recentTips: Int?,
        test: Int?,
        static: Int?
    ): Observable<Result<KlipyMemesPage>>

    fun getRecentClips(
        loadCount: Int,
        loadTimes: Int?,
        tips: Int?,
        recentTips: Int?,
        test: Int?,
        static: Int?
    ): Observable<Result<KlipyMemesPage>>

    /**
     * Here tips is a non-null Int, unlike the nullable Int? tips
     * elsewhere.
     */
    fun getGifsByKeyword(
        currentKey: String,
        tips: Int,
        customerId: String?,
        loadTimes: Int?,
        k: Int?,
        username: Int?,
        password: Int?,
        ad: Int?
    ): Observable<Result<KlipyMemesPage>>

    /**
     * Mirrors getTrendingGifs but has no static parameter.
     */
    fun getAd(
        loadCount: Int,
        locale: String?,
        loadTimes: Int?,
        tips: Int?,
        recentTips: Int?,
        test: Int?
    ): Observable<Result<KlipyAd>>

    fun onGifSent(currentKey: String): Observable<Result<Boolean>>

    fun onClipSent(currentKey: String): Observable<Result<Boolean>>

    fun onGifViewed(currentKey: String): Observable<Result<Boolean>>

    fun onClipViewed(currentKey: String): Observable<Result<Boolean>>

    /**
     * limit is a String here, not the Int? used by the search calls.
     */
    fun sendGifReport(currentKey: String, limit: String): Observable<Result<Boolean>>

    fun sendClipReport(currentKey: String, limit: String): Observable<Result<Boolean>>

    fun removeRecentGif(currentKey: String): Observable<Result<Boolean>>

    fun removeRecentClip(currentKey: String): Observable<Result<Boolean>>

}
