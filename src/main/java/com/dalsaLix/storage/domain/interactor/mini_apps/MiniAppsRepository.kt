package com.dalsaLix.storage.domain.interactor.mini_apps

import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.chat.TelegramMiniAppInfo
import com.dalsaLix.storage.domain.model.mini_apps.MiniApp
import com.dalsaLix.storage.domain.model.mini_apps.PagedMiniApps

import io.reactivex.Completable
import io.reactivex.Observable

/**
 * Implementations need not pick threads; MiniAppsInteractor applies subscribeOn(io) to every call.
 */
interface MiniAppsRepository {

    fun getMiniAppsWithPaging(
        refresh: Boolean,
        page: Int,
        pageSize: Int
    ): Observable<Result<PagedMiniApps>>

    fun getRecentMiniApps(): Observable<Result<List<MiniApp>>>

    fun search(query: String): Observable<Result<List<MiniApp>>>

    /**
     * miniAppInfo defaults to null, so callers can add or update with only the bot username and
     * the time it was last used.
     */
    fun addOrUpdateMiniApp(
        botUsername: String,
        lastUsed: Long,
        miniAppInfo: TelegramMiniAppInfo? = null
    ): Completable

    fun deleteMiniApp(
        botUsername: String,
        botId: Long
    ): Completable

    fun syncMiniApps(): Completable

    fun deleteAllMiniApps(): Completable
}
