/*
 * Keeps a per-account local table of used mini apps in step with bot info from the Telegram
 * gateway and with the server list from the mini apps API. The list-building methods resolve apps
 * one at a time with concatMap. An app already stored with a readable bot user is reused.
 * Otherwise its bot info is fetched, written back through addOrUpdateMiniApp, and the app is
 * dropped from the result if that step fails. getMiniAppsWithPaging keeps the whole server list
 * and its page count in fields between calls, so a call with page 0 or refresh reloads them before
 * later pages slice them.
 */
package com.dalsaLix.storage.data.repository.mini_apps

import com.dalsaLix.storage.data.locale.db.dao.main.RecentMiniAppsDao
import com.dalsaLix.storage.data.locale.db.model.mini_apps.RecentMiniAppDbEntity
import com.dalsaLix.storage.data.mapper.mini_apps.mapToDomain
import com.dalsaLix.storage.data.mapper.mini_apps.mapToDomainFromBotUser
import com.dalsaLix.storage.data.mapper.mini_apps.mapToMiniApp
import com.dalsaLix.storage.data.network.api.own.MiniAppsApi
import com.dalsaLix.storage.data.network.handlers.impl.ApiErrorHandler
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.data.utils.extentions.removePathUrl
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.interactor.mini_apps.MiniAppsRepository
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.chat.TelegramMiniAppInfo
import com.dalsaLix.storage.domain.model.mini_apps.MiniApp
import com.dalsaLix.storage.domain.model.mini_apps.PagedMiniApps
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import io.reactivex.Completable
import io.reactivex.Observable
import okhttp3.Cache
import timber.log.Timber

class MiniAppsRepositoryImpl (
    private val api: MiniAppsApi,
    private val cache: Cache,
    private val errorHandler: ApiErrorHandler,
    private val recentMiniAppsDao: RecentMiniAppsDao,
    private val telegramGateway: TelegramGateway,
): MiniAppsRepository {

    companion object {
        /**
         * Path segment handed to removePathUrl on the HTTP cache when a caller asks for a refresh,
         * so the next API call is not answered from stale cached responses.
         */
        private const val PATH_URL = "miniapps"
    }

    /**
     * Full server list from the last paged fetch, shared across getMiniAppsWithPaging calls and
     * sliced by getPageFromCachedMiniApps; it is replaced, never mutated in place.
     */
    private var cachedMiniApps: List<MiniApp> = emptyList()
    /**
     * Page count for cachedMiniApps, set to 0 by refresh or page 0 and to at least 1 after each
     * fetch.
     */
    private var totalPages: Int = 1

    /**
     * Inserts a row for the bot under the current account or updates the existing row. When
     * miniAppInfo is given, no bot lookup is made; otherwise it comes from getBotInfo. Errors from
     * the lookup or the DAO reach the caller.
     */
    override fun addOrUpdateMiniApp(
        botUsername: String,
        lastUsed: Long,
        miniAppInfo: TelegramMiniAppInfo?
    ): Completable {
        val infoSource = if (miniAppInfo != null) {
            Observable.just(miniAppInfo)
        } else {
            telegramGateway.getBotInfo(botUsername)
        }

        return infoSource.flatMapCompletable { botInfo ->
            recentMiniAppsDao.hasMiniApp(botUsername, getUserId()).flatMapCompletable { exists ->
                if (exists) {
                    // A lastUsed of 0 means the caller has no usage time, as the list loaders pass
                    // 0L, so the stored lastUsed is kept and only title, description and bot user
                    // are refreshed.
                    if (lastUsed == 0L) {
                        recentMiniAppsDao.updateMiniAppByBotUsernameWithoutLastUsed(
                            botUsername = botUsername,
                            title = botInfo.title,
                            description = botInfo.description,
                            serializedBotUser = telegramGateway.serializeBotUser(botInfo.botUser),
                            userId = getUserId()
                        )
                    } else {
                        recentMiniAppsDao.updateMiniAppByBotUsername(
                            botUsername = botUsername,
                            title = botInfo.title,
                            description = botInfo.description,
                            serializedBotUser = telegramGateway.serializeBotUser(botInfo.botUser),
                            userId = getUserId(),
                            lastUsed = lastUsed
                        )
                    }
                } else {
                    // New rows store lastUsed as given, so apps first met in the server list are
                    // saved with 0.
                    if (StorageGateway.isLogsEnabled) {
                        Timber.d("MiniAppsRepository recentMiniAppsDao.rxInsert() | " +
                                "botUsername: $botUsername, lastUsed: $lastUsed")
                    }

                    recentMiniAppsDao.rxInsert(
                        RecentMiniAppDbEntity(
                            userId = getUserId(),
                            botUsername = botUsername,
                            lastUsed = lastUsed,
                            title = botInfo.title,
                            description = botInfo.description,
                            serializedBotUser = telegramGateway.serializeBotUser(botInfo.botUser)
                        )
                    )
                }
            }
        }
    }

    /**
     * Loads the whole server list and fills in bot data for each app. Unlike the other loaders it
     * is not part of the interface; search uses it without clearing the cache.
     */
    fun getMiniApps(clearCache: Boolean): Observable<Result<List<MiniApp>>> {
        if (clearCache) {
            cache.removePathUrl(PATH_URL)
        }

        val startTime = now()

        // withIndex tags each server item with its position so the list can be sorted back by that
        // index after resolution.
        return api.getMiniApps().flatMap { miniAppDtos ->
            Observable.fromIterable(miniAppDtos.miniapps.withIndex()).concatMap { (index, appDto) ->
                Observable.defer {
                    // The DAO lookup runs inside defer, so it happens at subscription time, after
                    // the previous app's write has finished.
                    val localApp = getMiniApp(appDto.botUsername)
                    if (localApp != null) {
                        Observable.just(
                            IndexedValue(
                                index,
                                localApp.copy(
                                    launchLink = appDto.launchLink,
                                    fetchInfoMissing = false,
                                    isPinned = appDto.isPinned
                                )
                            )
                        )
                    } else {
                        // For an app unknown locally or stored without a readable bot user, bot
                        // info is fetched, stored with lastUsed 0, then emitted. On failure the
                        // app is left out, so one bad bot does not fail the whole list.
                        telegramGateway.getBotInfo(appDto.botUsername)
                            .flatMap { botInfo ->
                                addOrUpdateMiniApp(appDto.botUsername, 0L, botInfo).andThen(
                                    Observable.just(
                                        IndexedValue(
                                            index,
                                            mapToDomain(appDto, botInfo, fetchInfoMissing = false)
                                        )
                                    )
                                )
                            }
                            .doOnError { error ->
                                if (StorageGateway.isLogsEnabled) {
                                    Timber.e(
                                        error,
                                        "MiniAppsRepository Error fetching mini app info via Telegram API | " +
                                                "botUsername: ${appDto.botUsername}"
                                    )
                                }
                            }
                            .onErrorResumeNext(Observable.empty())
                    }
                }
            }
                .toList()
                .map { resultsWithIndex ->
                    // Restore the server order, as items are resolved one by one
                    val orderedResults = resultsWithIndex
                        .sortedBy { it.index }
                        .map { it.value }

                    if (StorageGateway.isLogsEnabled) {
                        Timber.d("MiniAppsRepository getMiniApps() | took: ${now() - startTime} ms.")
                    }

                    Result.success(orderedResults)
                }
                .toObservable()
        }.onErrorReturn { error -> Result.error(errorHandler.handleError(error)) }
    }

    /**
     * Returns one page of server apps plus the page count. Callers start with page 0 or refresh so
     * that the server list is fetched and stored; later pages reuse it.
     */
    override fun getMiniAppsWithPaging(
        refresh: Boolean,
        page: Int,
        pageSize: Int
    ): Observable<Result<PagedMiniApps>> {
        // Refresh also evicts cached HTTP responses, so the fetch below hits the server instead of
        // the cache.
        if (refresh) {
            cache.removePathUrl(PATH_URL)
            cachedMiniApps = emptyList()
            totalPages = 0
        }

        // Page 0 drops the in-memory list even without refresh, which forces a new fetch below.
        if (page == 0) {
            cachedMiniApps = emptyList()
            totalPages = 0
        }

        val miniAppsObservable =
            if (page == 0 || cachedMiniApps.isEmpty())
                // The server list is fetched only for page 0 or when nothing is cached; other
                // pages slice the stored list without a network call.
                api.getMiniApps().map { response ->
                    val domainMiniApps = response.miniapps.map {
                        mapToDomain(it, fetchInfoMissing = false)
                    }

                    cachedMiniApps = domainMiniApps
                    // Ceiling division: 25 apps with pageSize 10 gives (25 + 9) / 10 = 3 pages,
                    // and an empty list still reports 1 page.
                    totalPages =
                        if (domainMiniApps.isNotEmpty())
                            (domainMiniApps.size + pageSize - 1) / pageSize
                        else
                            1

                    getPageFromCachedMiniApps(page, pageSize)
                }
            else
                Observable.just(getPageFromCachedMiniApps(page, pageSize))

        return miniAppsObservable
            .flatMap { miniApps ->
                Observable.fromIterable(miniApps).concatMap { miniApp ->
                    Observable.defer {
                        val localApp = getMiniApp(miniApp.botUsername)
                        if (localApp != null) {
                            Observable.just(
                                localApp.copy(
                                    launchLink = miniApp.launchLink,
                                    fetchInfoMissing = false,
                                    isPinned = miniApp.isPinned
                                )
                            )
                        } else {
                            // Unlike getMiniApps, the server item is kept and only title,
                            // description and bot user are overwritten from the fetched bot info.
                            telegramGateway.getBotInfo(miniApp.botUsername)
                                .flatMap { botInfo ->
                                    addOrUpdateMiniApp(miniApp.botUsername, 0L, botInfo).andThen(
                                        Observable.just(
                                            miniApp.copy(
                                                title = botInfo.title,
                                                description = botInfo.description,
                                                botUser = botInfo.botUser,
                                                fetchInfoMissing = false
                                            )
                                        )
                                    )
                                }
                                .doOnError { error ->
                                    if (StorageGateway.isLogsEnabled) {
                                        Timber.e(
                                            error,
                                            "MiniAppsRepository error fetching mini app info via Telegram API | " +
                                                "botUsername: ${miniApp.botUsername} "
                                        )
                                    }
                                }
                                .onErrorResumeNext(Observable.empty())
                        }
                    }
                }
            }
            .toList()
            .toObservable()
            .map { pagedMiniApps ->
                Result.success(PagedMiniApps(pagedMiniApps, totalPages))
            }
            .onErrorReturn { error ->
                Result.error(errorHandler.handleError(error))
            }
    }

    /**
     * Merges Telegram's recent apps with the rows stored for the current account. combineLatest
     * re-emits whenever either source emits, and each emission rebuilds the whole list, newest
     * first.
     */
    override fun getRecentMiniApps(): Observable<Result<List<MiniApp>>> {
        val startTime = now()

        return Observable.combineLatest(
            telegramGateway.getRecentMiniApps().map { it.map { derializableAttachMenuBot ->
                derializableAttachMenuBot.mapToMiniApp()
            } },
            recentMiniAppsDao.getAllRecent(getUserId()).toObservable()
        ) { recentTelegramApps, dbApps ->
            recentTelegramApps to dbApps
        }.flatMap { (telegramApps, dbApps) ->
            Observable.fromIterable(dbApps)
                .concatMap { dbApp ->
                    Observable.defer {
                        // A stored row whose bot user cannot be read is refreshed with its own
                        // lastUsed and read back. If it is still unreadable, or the refresh fails,
                        // the row is skipped.
                        val localApp = getMiniApp(dbApp.botUsername)
                        if (localApp != null) {
                            Observable.just(localApp)
                        } else {
                            addOrUpdateMiniApp(dbApp.botUsername, dbApp.lastUsed)
                                .andThen(
                                    Observable.defer {
                                        val app = getMiniApp(dbApp.botUsername)
                                        if (app != null) Observable.just(app) else Observable.empty()
                                    }
                                )
                                .doOnError { error ->
                                    if (StorageGateway.isLogsEnabled) {
                                        Timber.e(
                                            error,
                                            "MiniAppsRepository error fetching recent mini app info via Telegram API | " +
                                                    "botUsername: ${dbApp.botUsername}"
                                        )
                                    }
                                }
                                .onErrorResumeNext(Observable.empty())
                        }
                    }
                }
                .toList()
                .map { dbResolvedApps ->
                    val uniqueDbApps = dbResolvedApps.toMutableList()
                    // Telegram apps are added only when no stored row, resolved or skipped, has
                    // the same username, so a skipped row is not replaced by the Telegram copy.
                    val onlyInTelegram = telegramApps.filter { telegramApp ->
                        dbApps.none { it.botUsername == telegramApp.botUsername }
                    }

                    if (onlyInTelegram.isNotEmpty()) {
                        uniqueDbApps += onlyInTelegram
                    }

                    // distinctBy keeps the first match, so stored apps win over Telegram ones.
                    // Then the larger lastUsed comes first, which puts apps stored with 0 last.
                    uniqueDbApps.distinctBy { it.botUsername }.sortedByDescending { it.lastUsed }
                }
                .toObservable()
                .distinctUntilChanged()
                .map { sortedList ->
                    if (StorageGateway.isLogsEnabled) {
                        Timber.d("MiniAppsRepository getRecentMiniApps() | took: ${now() - startTime} ms.")
                    }

                    Result.success(sortedList)
                }
        }
    }

    /**
     * zip pairs emissions in order, so each result combines the nth server list with the nth
     * recent list.
     */
    override fun search(query: String): Observable<Result<List<MiniApp>>> {
        return Observable.zip(
            getMiniApps(false),
            getRecentMiniApps()
        ) { allMiniAppsResult, recentMiniAppsResult ->
            if (allMiniAppsResult.isSuccess() && recentMiniAppsResult.isSuccess()) {
                // Server apps are added before recents, so distinctBy below keeps the server copy
                // of an app that appears in both.
                val combinedList = mutableListOf<MiniApp>().apply {
                    allMiniAppsResult.data?.let { addAll(it) }
                    recentMiniAppsResult.data?.let { addAll(it) }
                }

                // Case-insensitive substring match on title or username: the query "shop" matches
                // the title "Coffee Shop" or the username "shopbot".
                val filteredList = combinedList
                    .filter { miniApp ->
                        miniApp.title.contains(query, ignoreCase = true) ||
                                miniApp.botUsername.contains(query, ignoreCase = true)
                    }
                    .distinctBy { it.botUsername }

                Result.success(filteredList)
            } else {
                // When a side fails, its error result is passed on; the server list's error is
                // preferred when both fail.
                if (allMiniAppsResult.isError()) allMiniAppsResult else recentMiniAppsResult
            }
        }
    }

    /**
     * The local row is removed first; the gateway call runs only after that delete completes.
     */
    override fun deleteMiniApp(botUsername: String, botId: Long): Completable {
        return recentMiniAppsDao.deleteByBotUsername(botUsername, getUserId())
            .andThen(telegramGateway.removeWebApp(botId))
    }

    /**
     * Re-fetches bot info for every stored row of the current account and keeps each row's
     * lastUsed. flatMapCompletable runs these updates without waiting for each other. Each failure
     * is logged and swallowed so the rest go on; the outer onErrorComplete also hides a failed DAO
     * read.
     */
    override fun syncMiniApps(): Completable {
        return recentMiniAppsDao.getAll(getUserId())
            .toObservable()
            .flatMapIterable { it }
            .flatMapCompletable { recentMiniAppEntity ->
                addOrUpdateMiniApp(recentMiniAppEntity.botUsername, recentMiniAppEntity.lastUsed).doOnError {
                    if (StorageGateway.isLogsEnabled) {
                        Timber.e(
                            it,
                            "MiniAppsRepository error fetching bot info | " +
                                    "botUsername: ${recentMiniAppEntity.botUsername}"
                        )
                    }
                }.onErrorComplete()
            }.onErrorComplete()
    }

    /**
     * Clears the table through deleteAll, which, unlike the other DAO calls here, is given no
     * account id.
     */
    override fun deleteAllMiniApps(): Completable {
        return recentMiniAppsDao.deleteAll()
    }

    /**
     * Read fresh on every call, so switching the selected account changes which rows later calls
     * read and write.
     */
    private fun getUserId(): Long {
        return telegramGateway.getSelectedAccountId()
    }

    private fun getPageFromCachedMiniApps(page: Int, pageSize: Int): List<MiniApp> {
        // Pages are 1-based, and page 0 also gives the first page. With 25 cached apps and
        // pageSize 10, page 3 gives fromIndex 20 and toIndex min(30, 25) = 25, so the last page
        // is shorter.
        val fromIndex = (page - 1).coerceAtLeast(0) * pageSize
        val toIndex = minOf(fromIndex + pageSize, cachedMiniApps.size)

        if (StorageGateway.isLogsEnabled) {
            Timber.d(
                "MiniAppsRepository getPageFromCachedMiniApps() | " +
                        "fromIndex: $fromIndex, " +
                        "toIndex: $toIndex, " +
                        "totalPages: $totalPages, " +
                        "cachedMiniApps.size: ${cachedMiniApps.size}"
            )
        }

        // A page past the end returns an empty list instead of failing in subList; for example,
        // page 4 with 25 apps and pageSize 10 gives fromIndex 30.
        return if (fromIndex >= cachedMiniApps.size)
            emptyList()
        else
            cachedMiniApps.subList(fromIndex, toIndex)
    }

    /**
     * Synchronous DAO read. It returns null when the row is missing or its bot user is absent or
     * cannot be deserialized, and callers take null as the signal to fetch and store bot info.
     */
    fun getMiniApp(botUsername: String): MiniApp? {
        val miniApp = recentMiniAppsDao.getMiniApp(getUserId(), botUsername) ?: return null

        val botUser = miniApp.serializedBotUser?.let {
            telegramGateway.deserializeBotUser(it)
        } ?: return null

        return miniApp.mapToDomainFromBotUser(botUser)
    }
}
