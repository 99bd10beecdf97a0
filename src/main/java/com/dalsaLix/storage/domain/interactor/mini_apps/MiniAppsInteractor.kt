/*
 * Wraps a mini-app repository so that all of its calls subscribe on the IO scheduler. The three
 * read methods also emit a loading result before any repository result. The write methods return
 * Completables that only move the subscription to IO. The recent list is also re-sorted by last
 * use.
 */
package com.dalsaLix.storage.domain.interactor.mini_apps

import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.mini_apps.MiniApp
import com.dalsaLix.storage.domain.model.mini_apps.PagedMiniApps
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider

import io.reactivex.Completable
import io.reactivex.Observable

class MiniAppsInteractor(
    private val repository: MiniAppsRepository,
    private val schedulersProvider: SchedulersProvider
) {
    fun getMiniAppsWithPaging(
        refresh: Boolean,
        page: Int,
        pageSize: Int
    ): Observable<Result<PagedMiniApps>> {
        // subscribeOn moves the repository subscription to IO, while startWith emits the loading
        // result first, on the subscribing thread, before the repository stream starts.
        return repository.getMiniAppsWithPaging(refresh, page, pageSize)
            .subscribeOn(schedulersProvider.io())
            .startWith(Result.loading())
    }

    fun getRecentMiniApps(): Observable<Result<List<MiniApp>>> {
        return repository.getRecentMiniApps()
            .map {
                // A success list is sorted newest first, so lastUsed 5, 9, 1 becomes 9, 5, 1. Null
                // data becomes an empty list, an error is rewrapped with the same error, and any
                // other result passes through unchanged.
                when (it) {
                    is Result.Success -> Result.success(
                        it.data?.sortedByDescending { app -> app.lastUsed } ?: emptyList()
                    )
                    is Result.Error -> Result.error(it.error)
                    else -> it
                }
            }
            .subscribeOn(schedulersProvider.io())
            .startWith(Result.loading())
    }

    fun search(query: String): Observable<Result<List<MiniApp>>> {
        return repository.search(query)
            .subscribeOn(schedulersProvider.io())
            .startWith(Result.loading())
    }

    fun addOrUpdateMiniApp(
        botUsername: String,
        lastUsed: Long
    ): Completable {
        // The repository's optional mini-app info is not passed, so it takes its default of null.
        return repository.addOrUpdateMiniApp(botUsername, lastUsed)
            .subscribeOn(schedulersProvider.io())
    }

    fun deleteMiniApp(
        botUsername: String,
        botId: Long
    ): Completable {
        return repository.deleteMiniApp(botUsername, botId)
            .subscribeOn(schedulersProvider.io())
    }

    fun syncMiniApps(): Completable {
        return repository.syncMiniApps()
            .subscribeOn(schedulersProvider.io())
    }

    fun deleteAllMiniApps(): Completable {
        return repository.deleteAllMiniApps()
            .subscribeOn(schedulersProvider.io())
    }
}
