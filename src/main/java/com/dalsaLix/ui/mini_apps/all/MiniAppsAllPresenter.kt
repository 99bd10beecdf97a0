/*
 * Loads the paged mini-app list and moves a Moxy view through placeholder, content, empty, error
 * and load-more states. loadMiniApps and refreshData both feed one pipeline. They store whether
 * the request is a load-more in isLoadMoreSubject and push a force flag into reloader, whose
 * handler picks the page and forwards it to loadDataSubject. That subject is switchMapped to the
 * interactor, and results are handled on the UI scheduler. The paging counters and the accumulated
 * miniApps list are shared mutable state, changed by refreshData and by each successful result.
 */
package com.dalsaLix.ui.mini_apps.all

import com.chad.library.adapter.base.entity.node.BaseNode
import com.dalsaLix.fork.extensions.getStaticCurrentAccount
import com.dalsaLix.manager.TelegramApi
import com.dalsaLix.mapper.mini_apps.mapToUi
import com.dalsaLix.model.common.GlobalStateItem
import com.dalsaLix.model.mini_apps.MiniAppItem
import com.dalsaLix.model.state.GlobalState
import com.dalsaLix.storage.data.network.model.error.ErrorModel
import com.dalsaLix.storage.domain.interactor.mini_apps.MiniAppsInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.mini_apps.PagedMiniApps
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.ui.mini_apps.base.BaseMiniAppsPresenter
import com.dalsaLix.utils.extentions.common.addRepeatingItems
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import moxy.InjectViewState
import org.telegram.messenger.MediaDataController
import timber.log.Timber

@InjectViewState
class MiniAppsAllPresenter(
    private val miniAppsInteractor: MiniAppsInteractor,
    private val resourceManager: ResourceManager,
    schedulersProvider: SchedulersProvider,
    telegramApi: TelegramApi
) : BaseMiniAppsPresenter<MiniAppsAllView>(schedulersProvider, telegramApi) {

    companion object {
        /**
         * Page size sent to the interactor with every request.
         */
        private const val ITEMS_PER_PAGE = 10
    }

    /**
     * Pages received so far, in order; it is copied with toMutableList before each render, so the
     * view is handed a separate list.
     */
    private var miniApps: MutableList<BaseNode> = mutableListOf()
    /**
     * The 1-based page to request next; it is raised after each success and reset to 1 by
     * refreshData.
     */
    private var nextPage = 1
    /**
     * Page count from the last successful response; it stays 1 until a response arrives.
     */
    private var totalPages = 1

    private val reloader = PublishSubject.create<Boolean>()
    /**
     * Holds the current request's load-more flag; as a BehaviorSubject, its value can be read
     * synchronously in the trigger and result handlers.
     */
    private val isLoadMoreSubject = BehaviorSubject.createDefault(false)
    private val loadDataSubject = PublishSubject.create<Boolean>()

    /**
     * Built once and reused as the placeholder list for the first load and for every refresh.
     */
    private val loadingMiniApps = createLoadingMiniApps()

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        MediaDataController.getInstance(getStaticCurrentAccount()).loadHints(true)
        viewState.renderItems(loadingMiniApps)
        viewState.onLoadMoreComplete()
        // Both subscriptions are made before loadMiniApps because PublishSubjects drop emissions
        // that arrive with no subscriber, which would lose the first request.
        initLoadData()
        observeTriggers()
        loadMiniApps(false)
    }

    fun refreshData() {
        miniApps.clear()
        nextPage = 1
        totalPages = 1
        viewState.renderItems(loadingMiniApps)
        viewState.showRefreshing(true)
        // Set to false first, so the trigger handler treats this as a first-page load and the
        // result replaces the list instead of going through the load-more path.
        isLoadMoreSubject.onNext(false)
        reloader.onNext(true)
    }

    fun loadMiniApps(isLoadMore: Boolean) {
        if (StorageGateway.isLogsEnabled) {
            Timber.d("[MiniApps] loadMiniApps() | isLoadMore: $isLoadMore")
        }
        isLoadMoreSubject.onNext(isLoadMore)
        reloader.onNext(false)
    }

    private fun observeTriggers() {
        reloader
            .subscribe { isForceRefresh ->
                if (isLoadMoreSubject.value != true) {
                    // A trigger that is not a load-more takes its page from totalPages; after
                    // refreshData or at first attach both are 1, so page 1 is requested.
                    nextPage = totalPages
                }
                // Forced refresh only applies when requesting the first page
                loadDataSubject.onNext(if (nextPage == 1) isForceRefresh else false)
            }
            .autoDispose()
    }

    private fun initLoadData() {
        // nextPage is read when each trigger arrives, after the reloader handler has set it, and
        // switchMap drops the previous request's stream when a new trigger comes in.
        loadDataSubject
            .switchMap { isForceRefresh ->
                miniAppsInteractor.getMiniAppsWithPaging(
                    refresh = isForceRefresh,
                    page = nextPage,
                    pageSize = ITEMS_PER_PAGE
                )
            }
            .observeOn(schedulersProvider.ui())
            .subscribe(
                {
                    processMiniAppsResult(result = it, isLoadMore = isLoadMoreSubject.value == true)
                },
                {
                    // Under Rx rules an onError ends this subscription; failures meant for the
                    // view arrive as Result.Error through the success path instead.
                    timberErr(it)
                }
            ).autoDispose()
    }

    private fun processMiniAppsResult(
        result: Result<PagedMiniApps>,
        isLoadMore: Boolean
    ) {
        // Cleared on every result; a Loading result for a request that is not a load-more turns it
        // back on.
        viewState.showRefreshing(false)

        when (result) {
            is Result.Loading -> onMiniAppsLoading(isLoadMore)
            is Result.Success -> onMiniAppsLoadingSuccess(result.data, isLoadMore)
            is Result.Error -> onMiniAppsLoadingError(result.error, isLoadMore)
        }
    }

    private fun onMiniAppsLoading(isLoadMore: Boolean) {
        if (!isLoadMore) {
            viewState.showRefreshing(true)
        }
    }

    private fun onMiniAppsLoadingSuccess(data: PagedMiniApps, isLoadMore: Boolean) {
        if (StorageGateway.isLogsEnabled) {
            Timber.d(
                "[MiniApps] onMiniAppsLoadingSuccess() | " +
                    "totalPages: ${data.totalPages}, " +
                    "isLoadMore: $isLoadMore, " +
                    "miniapps.size: ${data.miniapps.size}"
            )
        }

        val newMiniApps = data.miniapps.mapToUi(resourceManager)
        totalPages = data.totalPages
        // With only one page, a load-more success skips onLoadMoreMiniApps and is handled by the
        // branches below like a first load.
        val isEnoughForLoadMore = totalPages > 1
        // Example with totalPages 3: the first success moves nextPage from 1 to 2, so
        // resetLoadMore runs; the third moves it to 4, which is above 3, so onLoadMoreComplete
        // stops paging.
        nextPage++

        when {
            isLoadMore && isEnoughForLoadMore -> { onLoadMoreMiniApps(newMiniApps) }
            // An empty page replaces whatever is shown with a single Empty state item.
            newMiniApps.isEmpty() -> {
                viewState.renderItems(mutableListOf(GlobalStateItem(GlobalState.Empty.Common)))
                viewState.onLoadMoreComplete()
            }
            else -> {
                // Appends instead of replacing; after refreshData, miniApps is empty here, so this
                // render drops the placeholders.
                miniApps.addAll(newMiniApps)
                viewState.renderItems(miniApps.toMutableList())
            }
        }

        if (nextPage > totalPages) {
            viewState.onLoadMoreComplete()
        } else {
            viewState.resetLoadMore()
        }
    }

    /**
     * The view receives the whole accumulated list, not only the new page.
     */
    private fun onLoadMoreMiniApps(newMiniApps: List<MiniAppItem>) {
        miniApps.addAll(newMiniApps)
        viewState.onLoadMoreItems(miniApps.toMutableList())
    }

    private fun onMiniAppsLoadingError(error: ErrorModel, isLoadMore: Boolean) {
        viewState.showRefreshing(false)

        // A failed load-more keeps the items already shown and reports the error only through the
        // load-more state and a toast.
        if (isLoadMore) {
            viewState.onLoadMoreError()
            viewState.showToast(error.getMessage(resourceManager))
            return
        }

        // A failed first load replaces the list with one state item: NoInternet when the error
        // reports no connection, Unexpected otherwise.
        viewState.renderItems(
            mutableListOf(
                GlobalStateItem(
                    if (error.isNoConnectionStatus) GlobalState.NoInternet
                    else GlobalState.Unexpected
                )
            )
        )
    }

    private fun createLoadingMiniApps(): List<BaseNode> {
        // Twelve placeholder rows, a count that does not depend on ITEMS_PER_PAGE.
        return mutableListOf<BaseNode>().addRepeatingItems(12) { MiniAppItem.Placeholder }
    }

    override fun handleReloadTgWebApps() {}

}
