/*
 * Drives the recent mini apps screen. Each push into loadDataSubject starts a fresh fetch of
 * recent mini apps. The resulting Loading, Success or Error becomes placeholder rows, the mapped
 * list, or a single global-state row. Reloads come from reloadData, handleReloadTgWebApps and the
 * shared recent update bus. Only the bus pushes false, but switchMap ignores the value. items
 * holds the rows last handed to the view for the list.
 */
package com.dalsaLix.ui.mini_apps.recent

import com.chad.library.adapter.base.entity.node.BaseNode
import com.dalsaLix.manager.TelegramApi
import com.dalsaLix.mapper.mini_apps.mapToUi
import com.dalsaLix.model.common.GlobalStateItem
import com.dalsaLix.model.mini_apps.MiniAppItem
import com.dalsaLix.model.state.GlobalState
import com.dalsaLix.storage.domain.interactor.mini_apps.MiniAppsInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.ui.mini_apps.base.BaseMiniAppsPresenter
import com.dalsaLix.utils.extentions.common.addRepeatingItems
import com.dalsaLix.utils.helper.MiniAppsHelper
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject
import moxy.InjectViewState

@InjectViewState
class MiniAppsRecentPresenter(
    private val interactor: MiniAppsInteractor,
    private val resourceManager: ResourceManager,
    schedulersProvider: SchedulersProvider,
    telegramApi: TelegramApi
) : BaseMiniAppsPresenter<MiniAppsRecentView>(schedulersProvider, telegramApi) {

    /**
     * Each emission triggers a fetch, and switchMap drops the previous fetch when a new emission
     * arrives.
     */
    private val loadDataSubject = PublishSubject.create<Boolean>()
    /**
     * Stays true until the first Success. Until then Loading shows placeholder rows; after that it
     * only turns on the refresh indicator.
     */
    private var isInitialItemsLoading = true
    /**
     * Starts as 12 placeholder rows.
     */
    private var items = buildItemsToRender(true)

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        // Subscribed before the first onNext below because a PublishSubject does not replay, so a
        // push made before subscribing would be lost; if the stream errors, the subscription ends
        // and OnFirstViewAttachErrorHandler runs.
        loadDataSubject
            .switchMap { interactor.getRecentMiniApps() }
            .observeOn(schedulersProvider.ui())
            .subscribe(
                { result ->
                    when (result) {
                        is Result.Success -> {
                            viewState.showRefreshing(false)
                            isInitialItemsLoading = false
                            updateList(result.data.mapToUi(resourceManager))
                        }
                        is Result.Loading -> {
                            if (isInitialItemsLoading) renderPlaceHolderItems() else viewState.showRefreshing(true)
                        }
                        is Result.Error -> {
                            // Replaces the whole list with one row: NoInternet when
                            // isNoConnectionStatus is set, otherwise Unexpected.
                            renderGlobalState(if (result.error.isNoConnectionStatus) GlobalState.NoInternet else GlobalState.Unexpected)
                            viewState.showRefreshing(false)
                        }
                    }
                },
                Consumer(OnFirstViewAttachErrorHandler(null))
            )
            .autoDispose()
        loadDataSubject.onNext(true)
        listenRecentRefresh()
    }

    override fun handleReloadTgWebApps() {
        loadDataSubject.onNext(true)
    }

    fun reloadData() {
        loadDataSubject.onNext(true)
    }

    /**
     * Rebuilds items from the mapped result. An empty result renders the empty-recent state
     * instead and leaves items cleared.
     */
    private fun updateList(miniApps: List<BaseNode>) {
        items.clear()
        if (miniApps.isEmpty()) {
            renderGlobalState(GlobalState.Empty.RecentMiniApps)
            return
        }
        items.addAll(buildItemsToRender(miniApps = miniApps))
        viewState.renderItems(items)
    }

    /**
     * With isLoading true it returns 12 MiniAppItem.Placeholder rows and ignores miniApps;
     * otherwise it returns a new mutable list holding miniApps.
     */
    private fun buildItemsToRender(
        isLoading: Boolean = false,
        miniApps: List<BaseNode> = emptyList()
    ) = mutableListOf<BaseNode>().apply {
        if (isLoading) {
            addRepeatingItems(12) { MiniAppItem.Placeholder }
        } else {
            addAll(miniApps)
        }
    }

    private fun renderGlobalState(globalState: GlobalState) {
        viewState.renderItems(mutableListOf(GlobalStateItem(globalState)))
    }

    /**
     * Assigns a new list instead of clearing the old one, so the next updateList clears this
     * placeholder list.
     */
    private fun renderPlaceHolderItems() {
        items = buildItemsToRender(true)
        viewState.renderItems(items)
    }

    /**
     * Each bus event pushes into loadDataSubject, so bus-driven reloads reuse the same loading,
     * success and error handling as manual reloads.
     */
    private fun listenRecentRefresh() {
        MiniAppsHelper.miniAppsRecentUpdateBus
            .observeOn(schedulersProvider.ui())
            .subscribe(
                { loadDataSubject.onNext(false) },
                Consumer(ListenRecentRefreshErrorHandler(null))
            )
            .autoDispose()
    }

    fun onEmptyButtonClick() {
        viewState.exploreMiniApps()
    }

    /**
     * A successful deletion does not change the list here; any refresh has to arrive through
     * loadDataSubject.
     */
    fun deleteMiniApp(item: MiniAppItem.Data) {
        MiniAppsHelper.deleteMiniApp(item.botUsername, item.botUser.id)
            .observeOn(schedulersProvider.ui())
            .subscribe(
                DeleteMiniAppCompleteAction(),
                Consumer(DeleteMiniAppErrorHandler(null))
            )
            .autoDispose()
    }
}
