package com.dalsaLix.storage.domain.repository.klipy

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
        locale: String,
        loadTimes: Int?,
        tips: Int?,
        recentTips: Int?,
        test: Int?,
        static: Int?
    ): Observable<*>

    fun getTrendingClips(
        loadCount: Int,
        locale: String,
        loadTimes: Int?,
        tips: Int?,
        recentTips: Int?,
        test: Int?,
        static: Int?
    ): Observable<*>

    fun searchGifs(
        currentKey: String,
        pageNumber: Int,
        url: String,
        k: Int?,
        length: Int?,
        username: Int?,
        g: Int?,
        limit: Int?
    ): Observable<*>

    fun searchClips(
        currentKey: String,
        pageNumber: Int,
        url: String,
        k: Int?,
        length: Int?,
        username: Int?,
        g: Int?,
        limit: Int?
    ): Observable<*>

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
    ): Observable<*>

    fun getRecentClips(
        loadCount: Int,
        loadTimes: Int?,
        tips: Int?,
        recentTips: Int?,
        test: Int?,
        static: Int?
    ): Observable<*>

    /**
     * Here tips is a non-null Int and customerId is required, unlike the nullable Int? tips
     * elsewhere.
     */
    fun getGifsByKeyword(
        currentKey: String,
        tips: Int,
        customerId: String,
        loadTimes: Int?,
        k: Int?,
        username: Int?,
        password: Int?,
        ad: Int?
    ): Observable<*>

    /**
     * Mirrors getTrendingGifs but has no static parameter.
     */
    fun getAd(
        loadCount: Int,
        locale: String,
        loadTimes: Int?,
        tips: Int?,
        recentTips: Int?,
        test: Int?
    ): Observable<*>

    fun onGifSent(currentKey: String): Observable<*>

    fun onClipSent(currentKey: String): Observable<*>

    fun onGifViewed(currentKey: String): Observable<*>

    fun onClipViewed(currentKey: String): Observable<*>

    /**
     * limit is a String here, not the Int? used by the search calls.
     */
    fun sendGifReport(currentKey: String, limit: String): Observable<*>

    fun sendClipReport(currentKey: String, limit: String): Observable<*>

    fun removeRecentGif(currentKey: String): Observable<*>

    fun removeRecentClip(currentKey: String): Observable<*>

}
