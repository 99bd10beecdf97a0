/*
 * Wraps each GIF and clip call of the repository in one step: arguments pass through unchanged,
 * and subscribeOn moves the subscription onto the scheduler from schedulersProvider.io(). Listing
 * calls share a page number and optional ad bounds, while per-item calls take only a memeId, plus
 * a reason for reports. The class keeps no state of its own, so calls may come in any order and
 * each returned stream is independent. Every method has an expression body, so its return type is
 * inferred from the repository, and a changed repository signature changes this class's public API
 * too.
 */
package com.dalsaLix.storage.domain.interactor.klipy

import com.dalsaLix.storage.domain.repository.klipy.KlipyRepository
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider

/**
 * Each repository method is still called on the caller's thread when the matching method here
 * runs. subscribeOn moves only the subscription to the returned stream, so any work the repository
 * does before returning stays on the caller's thread.
 */
class KlipyInteractor(private val klipyRepository: KlipyRepository,
                      private val schedulersProvider: SchedulersProvider) {

    /**
     * Nullable ad position and size arguments pass through as null. No defaults are filled in here,
     * so the repository decides what an absent value means.
     */
    fun getTrendingGifs(
            page: Int,
            locale: String?,
            adPosition: Int?,
            minAdWidth: Int?,
            maxAdWidth: Int?,
            minAdHeight: Int?,
            maxAdHeight: Int?
    ) = klipyRepository
            .getTrendingGifs(page, locale, adPosition, minAdWidth, maxAdWidth, minAdHeight, maxAdHeight)
            .subscribeOn(schedulersProvider.io())

    /**
     * Unlike trending and search, this takes no locale.
     */
    fun getRecentGifs(page: Int, adPosition: Int?, minAdWidth: Int?, maxAdWidth: Int?, minAdHeight: Int?, maxAdHeight: Int?) =
            klipyRepository.getRecentGifs(page, adPosition, minAdWidth, maxAdWidth, minAdHeight, maxAdHeight)
                    .subscribeOn(schedulersProvider.io())

    /**
     * Like the repository's getAd, this takes no adPosition.
     */
    fun getAd(page: Int, locale: String?, minAdWidth: Int?, maxAdWidth: Int?, minAdHeight: Int?, maxAdHeight: Int?) =
            klipyRepository
                    .getAd(page, locale, minAdWidth, maxAdWidth, minAdHeight, maxAdHeight)
                    .subscribeOn(schedulersProvider.io())

    /**
     * The query is passed as given, with no trimming or empty check, so an empty query reaches the
     * repository unchanged.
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
    ) = klipyRepository
            .searchGifs(query, page, locale, adPosition, minAdWidth, maxAdWidth, minAdHeight, maxAdHeight)
            .subscribeOn(schedulersProvider.io())

    /**
     * This has the same arguments as searchGifs, but the first string goes to the repository's
     * getGifsByKeyword.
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
    ) = klipyRepository
            .getGifsByKeyword(keyword, page, locale, adPosition, minAdWidth, maxAdWidth, minAdHeight, maxAdHeight)
            .subscribeOn(schedulersProvider.io())

    /**
     * This records only a view. A send is a separate call through onGifSent.
     */
    fun onGifViewed(memeId: String) = klipyRepository.onGifViewed(memeId)
            .subscribeOn(schedulersProvider.io())

    fun onGifSent(memeId: String) = klipyRepository.onGifSent(memeId)
            .subscribeOn(schedulersProvider.io())

    /**
     * The reason is forwarded as free text and is not checked against any fixed set here.
     */
    fun sendGifReport(memeId: String, reason: String) = klipyRepository.sendGifReport(memeId, reason)
            .subscribeOn(schedulersProvider.io())

    fun removeRecentGif(memeId: String) = klipyRepository.removeRecentGif(memeId)
            .subscribeOn(schedulersProvider.io())

    /**
     * The clip methods mirror the GIF ones argument for argument but call the repository's clip
     * variants, so changing one side's signature does not carry over to the other.
     */
    fun getTrendingClips(
            page: Int,
            locale: String?,
            adPosition: Int?,
            minAdWidth: Int?,
            maxAdWidth: Int?,
            minAdHeight: Int?,
            maxAdHeight: Int?
    ) = klipyRepository
            .getTrendingClips(page, locale, adPosition, minAdWidth, maxAdWidth, minAdHeight, maxAdHeight)
            .subscribeOn(schedulersProvider.io())

    fun getRecentClips(page: Int, adPosition: Int?, minAdWidth: Int?, maxAdWidth: Int?, minAdHeight: Int?, maxAdHeight: Int?) =
            klipyRepository.getRecentClips(page, adPosition, minAdWidth, maxAdWidth, minAdHeight, maxAdHeight)
                    .subscribeOn(schedulersProvider.io())

    fun searchClips(
            query: String,
            page: Int,
            locale: String?,
            adPosition: Int?,
            minAdWidth: Int?,
            maxAdWidth: Int?,
            minAdHeight: Int?,
            maxAdHeight: Int?
    ) = klipyRepository
            .searchClips(query, page, locale, adPosition, minAdWidth, maxAdWidth, minAdHeight, maxAdHeight)
            .subscribeOn(schedulersProvider.io())

    fun onClipViewed(memeId: String) = klipyRepository.onClipViewed(memeId)
            .subscribeOn(schedulersProvider.io())

    fun onClipSent(memeId: String) = klipyRepository.onClipSent(memeId)
            .subscribeOn(schedulersProvider.io())

    fun sendClipReport(memeId: String, reason: String) = klipyRepository.sendClipReport(memeId, reason)
            .subscribeOn(schedulersProvider.io())

    /**
     * This calls only the clip removal, so the recent GIF list is not asked to drop the same
     * memeId.
     */
    fun removeRecentClip(memeId: String) = klipyRepository.removeRecentClip(memeId)
            .subscribeOn(schedulersProvider.io())

}
