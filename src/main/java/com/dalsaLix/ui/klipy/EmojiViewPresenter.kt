/*
 * Wraps each KlipyInteractor call in an Rx chain for the emoji panel. The trending, recent, search
 * and ad requests pass paging, ad-slot and ad-size bounds through unchanged. Each then converts
 * the emitted Result with its own mapper, switches to the UI scheduler and hands the data to a
 * callback. Event and report calls reuse the same chain without a mapper and ignore the value,
 * while removals forward only a true result. Every subscription goes to autoDispose, and a new
 * call does not cancel an earlier one, so overlapping requests can all reach their callbacks.
 */
package com.dalsaLix.ui.klipy

import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.storage.data.manager.analytics.analytics
import com.dalsaLix.storage.domain.interactor.klipy.KlipyInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.ui.base.mvp.base.BasePresenter
import com.dalsaLix.utils.extentions.rx.subscribeWithErrorHandle
import io.reactivex.Observable
import moxy.InjectViewState
import org.telegram.messenger.LocaleController

/**
 * Moxy presenter between the emoji panel and KlipyInteractor. Each request delivers its result, as
 * the messenger's cached page or ad, on the UI scheduler to a Java-style callback typed Any?, so
 * the caller must cast it.
 */
@InjectViewState
class EmojiViewPresenter(
    private val klipyInteractor: KlipyInteractor,
    private val schedulersProvider: SchedulersProvider
) : BasePresenter<EmojiView>() {

    /**
     * The callback fires only for Result.Success. Any other result is dropped silently, so on
     * failure the caller is never called back and must not wait for one.
     */
    fun loadKlipyTrendingGifs(
        page: Int,
        adPosition: Int?,
        minAdWidth: Int?,
        maxAdWidth: Int?,
        minAdHeight: Int?,
        maxAdHeight: Int?,
        callback: Callbacks.Callback1<Any?>
    ) {
        // The country code is read on every call, and the nullable ad position and size bounds are
        // forwarded as given.
        klipyInteractor.getTrendingGifs(
            page, getCountryCode(), adPosition, minAdWidth, maxAdWidth, minAdHeight, maxAdHeight
        )
            .mapToTelegramCache(EmojiViewPresenterLoadKlipyTrendingGifsMapSuccess())
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle({ if (it is Result.Success) callback.invoke(it.data) })
            .autoDispose()
    }

    /**
     * Goes through getGifsByKeyword with its own mapper, a separate interactor call from
     * searchKlipyGifs, even though both take text plus the same paging and ad arguments.
     */
    fun getKlipyGifsByKeyword(
        keyword: String,
        page: Int,
        adPosition: Int?,
        minAdWidth: Int?,
        maxAdWidth: Int?,
        minAdHeight: Int?,
        maxAdHeight: Int?,
        callback: Callbacks.Callback1<Any?>
    ) {
        klipyInteractor.getGifsByKeyword(
            keyword, page, getCountryCode(), adPosition, minAdWidth, maxAdWidth, minAdHeight, maxAdHeight
        )
            .mapToTelegramCache(EmojiViewPresenterGetKlipyGifsByKeywordMapSuccess())
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle({ if (it is Result.Success) callback.invoke(it.data) })
            .autoDispose()
    }

    /**
     * Unlike the list requests, there is no Success check here. The callback receives it.data for
     * every emitted result, so it can run with the data of a non-success result and must cope with
     * that value.
     */
    fun loadKlipyAd(
        page: Int,
        minAdWidth: Int?,
        maxAdWidth: Int?,
        minAdHeight: Int?,
        maxAdHeight: Int?,
        callback: Callbacks.Callback1<Any?>
    ) {
        klipyInteractor.getAd(
            page, getCountryCode(), minAdWidth, maxAdWidth, minAdHeight, maxAdHeight
        )
            .mapToTelegramCache(EmojiViewPresenterLoadKlipyAdMapSuccess())
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle({ callback.invoke(it.data) })
            .autoDispose()
    }

    /**
     * Recent clips take no country code, unlike the trending and search requests; the ad position
     * and size bounds are still forwarded.
     */
    fun loadKlipyRecentClips(
        page: Int,
        adPosition: Int?,
        minAdWidth: Int?,
        maxAdWidth: Int?,
        minAdHeight: Int?,
        maxAdHeight: Int?,
        callback: Callbacks.Callback1<Any?>
    ) {
        klipyInteractor.getRecentClips(
            page, adPosition, minAdWidth, maxAdWidth, minAdHeight, maxAdHeight
        )
            .mapToTelegramCache(EmojiViewPresenterLoadKlipyRecentClipsMapSuccess())
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle({ if (it is Result.Success) callback.invoke(it.data) })
            .autoDispose()
    }

    /**
     * Same shape as loadKlipyRecentClips, but it uses the recent-gifs call and its own mapper.
     */
    fun loadKlipyRecentGifs(
        page: Int,
        adPosition: Int?,
        minAdWidth: Int?,
        maxAdWidth: Int?,
        minAdHeight: Int?,
        maxAdHeight: Int?,
        callback: Callbacks.Callback1<Any?>
    ) {
        klipyInteractor.getRecentGifs(
            page, adPosition, minAdWidth, maxAdWidth, minAdHeight, maxAdHeight
        )
            .mapToTelegramCache(EmojiViewPresenterLoadKlipyRecentGifsMapSuccess())
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle({ if (it is Result.Success) callback.invoke(it.data) })
            .autoDispose()
    }

    fun loadKlipyTrendingClips(
        page: Int,
        adPosition: Int?,
        minAdWidth: Int?,
        maxAdWidth: Int?,
        minAdHeight: Int?,
        maxAdHeight: Int?,
        callback: Callbacks.Callback1<Any?>
    ) {
        // The category event is logged before the request on every call, including later pages and
        // loads that fail, not once per opened category.
        analytics.trackEvent(AnalyticsEvent.SelectClipCategory("trending"))
        klipyInteractor.getTrendingClips(
            page, getCountryCode(), adPosition, minAdWidth, maxAdWidth, minAdHeight, maxAdHeight
        )
            .mapToTelegramCache(EmojiViewPresenterLoadKlipyTrendingClipsMapSuccess())
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle({ if (it is Result.Success) callback.invoke(it.data) })
            .autoDispose()
    }

    fun searchKlipyClips(
        query: String,
        page: Int,
        adPosition: Int?,
        minAdWidth: Int?,
        maxAdWidth: Int?,
        minAdHeight: Int?,
        maxAdHeight: Int?,
        callback: Callbacks.Callback1<Any?>
    ) {
        // SearchClip is counted once per call, so paging through one query adds one event per
        // page.
        analytics.trackEvent(AnalyticsEvent.SearchClip)
        klipyInteractor.searchClips(
            query, page, getCountryCode(), adPosition, minAdWidth, maxAdWidth, minAdHeight, maxAdHeight
        )
            .mapToTelegramCache(EmojiViewPresenterSearchKlipyClipsMapper())
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle({ if (it is Result.Success) callback.invoke(it.data) })
            .autoDispose()
    }

    fun searchKlipyGifs(
        query: String,
        page: Int,
        adPosition: Int?,
        minAdWidth: Int?,
        maxAdWidth: Int?,
        minAdHeight: Int?,
        maxAdHeight: Int?,
        callback: Callbacks.Callback1<Any?>
    ) {
        // Unlike searchKlipyClips, this search logs no analytics event.
        klipyInteractor.searchGifs(
            query, page, getCountryCode(), adPosition, minAdWidth, maxAdWidth, minAdHeight, maxAdHeight
        )
            .mapToTelegramCache(EmojiViewPresenterSearchKlipyGifsMapper())
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle({ if (it is Result.Success) callback.invoke(it.data) })
            .autoDispose()
    }

    /**
     * Emitted values are ignored and errors go only to subscribeWithErrorHandle, so the caller
     * learns nothing of success or failure.
     */
    fun onKlipyClipSent(memeId: String) {
        klipyInteractor.onClipSent(memeId)
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle({ })
            .autoDispose()
    }

    fun onKlipyClipViewed(memeId: String) {
        // Only the clip view logs an analytics event here; onKlipyGifViewed calls the interactor
        // alone.
        analytics.trackEvent(AnalyticsEvent.PreviewClip)
        klipyInteractor.onClipViewed(memeId)
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle({ })
            .autoDispose()
    }

    fun onKlipyGifSent(memeId: String) {
        // This does not log analytics, the same as onKlipyClipSent.
        klipyInteractor.onGifSent(memeId)
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle({ })
            .autoDispose()
    }

    fun onKlipyGifViewed(memeId: String) {
        // This is fire-and-forget, like the other view and send notifications.
        klipyInteractor.onGifViewed(memeId)
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle({ })
            .autoDispose()
    }

    fun removeRecentKlipyClip(memeId: String, callback: Callbacks.Callback1<Any?>) {
        // The callback runs only when data equals true; false, null, any other value and errors
        // all skip it. When it does run, it always receives the constant true, never the result
        // itself.
        klipyInteractor.removeRecentClip(memeId)
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle({ if (it.data == true) callback.invoke(true) })
            .autoDispose()
    }

    fun removeRecentKlipyGif(memeId: String, callback: Callbacks.Callback1<Any?>) {
        // Same rule as removeRecentKlipyClip: the callback fires only on a true result.
        klipyInteractor.removeRecentGif(memeId)
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle({ if (it.data == true) callback.invoke(true) })
            .autoDispose()
    }

    fun sendKlipyClipReport(memeId: String, reason: String) {
        // The reason string is forwarded unchanged, and no result reaches the caller.
        klipyInteractor.sendClipReport(memeId, reason)
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle({ })
            .autoDispose()
    }

    fun sendKlipyGifReport(memeId: String, reason: String) {
        // This is the gif counterpart of sendKlipyClipReport, with the same fire-and-forget
        // handling.
        klipyInteractor.sendGifReport(memeId, reason)
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle({ })
            .autoDispose()
    }

    private fun getCountryCode(): String? {
        // Returns null when the locale controller has no system default locale. The value goes
        // unchecked to the trending, search and ad requests.
        return LocaleController.getInstance().systemDefaultLocale?.country
    }

    /**
     * Turns a success into the messenger's cached page or ad through the given mapper; errors keep
     * their cause.
     */
    private fun Observable<out Result<*>>.mapToTelegramCache(mapper: (Result<*>) -> Any?): Observable<Result<*>> =
        map { mapper(it) as Result<*> }

}
