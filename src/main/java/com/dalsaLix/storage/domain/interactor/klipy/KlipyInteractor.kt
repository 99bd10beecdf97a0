package com.dalsaLix.storage.domain.interactor.klipy

import com.dalsaLix.storage.domain.repository.klipy.KlipyRepository
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider

/**
 * Each method forwards its arguments unchanged and only adds subscribeOn(io()). Gif and clip
 * methods mirror each other, so a signature change to one usually needs the same change to its
 * twin.
 */
class KlipyInteractor(private val klipyRepository: KlipyRepository,
                      private val schedulersProvider: SchedulersProvider) {

    /**
     * Nullable size and paging arguments pass through as null. No defaults are filled in here, so
     * the repository decides what an absent value means.
     */
    fun getTrendingGifs(
            page: Int,
            customerId: String?,
            perPage: Int?,
            minWidth: Int?,
            maxWidth: Int?,
            minHeight: Int?,
            maxHeight: Int?
    ) = klipyRepository
            .getTrendingGifs(page, customerId, perPage, minWidth, maxWidth, minHeight, maxHeight)
            .subscribeOn(schedulersProvider.io())

    /**
     * Unlike trending and search, this takes no customerId.
     */
    fun getRecentGifs(page: Int, perPage: Int?, minWidth: Int?, maxWidth: Int?, minHeight: Int?, maxHeight: Int?) =
            klipyRepository.getRecentGifs(page, perPage, minWidth, maxWidth, minHeight, maxHeight)
                    .subscribeOn(schedulersProvider.io())

    /**
     * Takes minHeight but no maxHeight, so callers cannot cap ad height through this method.
     */
    fun getAd(page: Int, customerId: String?, perPage: Int?, minWidth: Int?, maxWidth: Int?, minHeight: Int?) =
            klipyRepository
                    .getAd(page, customerId, perPage, minWidth, maxWidth, minHeight)
                    .subscribeOn(schedulersProvider.io())

    fun searchGifs(
            query: String,
            page: Int,
            customerId: String?,
            perPage: Int?,
            minWidth: Int?,
            maxWidth: Int?,
            minHeight: Int?,
            maxHeight: Int?
    ) = klipyRepository
            .searchGifs(query, page, customerId, perPage, minWidth, maxWidth, minHeight, maxHeight)
            .subscribeOn(schedulersProvider.io())

    fun getGifsByKeyword(
            keyword: String,
            page: Int,
            customerId: String?,
            perPage: Int?,
            minWidth: Int?,
            maxWidth: Int?,
            minHeight: Int?,
            maxHeight: Int?
    ) = klipyRepository
            .getGifsByKeyword(keyword, page, customerId, perPage, minWidth, maxWidth, minHeight, maxHeight)
            .subscribeOn(schedulersProvider.io())

    /**
     * Views, sends, reports and removals are separate streams, each scheduled on IO only when
     * subscribed.
     */
    fun onGifViewed(memeId: String) = klipyRepository.onGifViewed(memeId)
            .subscribeOn(schedulersProvider.io())

    fun onGifSent(memeId: String) = klipyRepository.onGifSent(memeId)
            .subscribeOn(schedulersProvider.io())

    fun sendGifReport(memeId: String, reason: String) = klipyRepository.sendGifReport(memeId, reason)
            .subscribeOn(schedulersProvider.io())

    fun removeRecentGif(memeId: String) = klipyRepository.removeRecentGif(memeId)
            .subscribeOn(schedulersProvider.io())

    fun getTrendingClips(
            page: Int,
            customerId: String?,
            perPage: Int?,
            minWidth: Int?,
            maxWidth: Int?,
            minHeight: Int?,
            maxHeight: Int?
    ) = klipyRepository
            .getTrendingClips(page, customerId, perPage, minWidth, maxWidth, minHeight, maxHeight)
            .subscribeOn(schedulersProvider.io())

    fun getRecentClips(page: Int, perPage: Int?, minWidth: Int?, maxWidth: Int?, minHeight: Int?, maxHeight: Int?) =
            klipyRepository.getRecentClips(page, perPage, minWidth, maxWidth, minHeight, maxHeight)
                    .subscribeOn(schedulersProvider.io())

    fun searchClips(
            query: String,
            page: Int,
            customerId: String?,
            perPage: Int?,
            minWidth: Int?,
            maxWidth: Int?,
            minHeight: Int?,
            maxHeight: Int?
    ) = klipyRepository
            .searchClips(query, page, customerId, perPage, minWidth, maxWidth, minHeight, maxHeight)
            .subscribeOn(schedulersProvider.io())

    fun onClipViewed(memeId: String) = klipyRepository.onClipViewed(memeId)
            .subscribeOn(schedulersProvider.io())

    fun onClipSent(memeId: String) = klipyRepository.onClipSent(memeId)
            .subscribeOn(schedulersProvider.io())

    fun sendClipReport(memeId: String, reason: String) = klipyRepository.sendClipReport(memeId, reason)
            .subscribeOn(schedulersProvider.io())

    fun removeRecentClip(memeId: String) = klipyRepository.removeRecentClip(memeId)
            .subscribeOn(schedulersProvider.io())

}
