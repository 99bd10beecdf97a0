/*
 * Drives the mini apps root screen: tab selection, the support dialog and link, and a searchable
 * list of mini apps shown through the Moxy view state. Typed text goes into searchQuery. After a
 * 300 ms debounce it calls the interactor and renders placeholders, results or a single global
 * state item. Each distinct non-empty query is also pushed to searchPublishSubject, which reports
 * it to analytics once it has stayed unchanged for 4 seconds. The analytics pipeline starts in
 * init, the search pipeline only in onFirstViewAttach, and both subscriptions are handed to
 * autoDispose.
 */
package com.dalsaLix.ui.mini_apps.root

import com.chad.library.adapter.base.entity.node.BaseNode
import com.dalsaLix.manager.TelegramApi
import com.dalsaLix.mapper.mini_apps.mapToUi
import com.dalsaLix.model.common.GlobalStateItem
import com.dalsaLix.model.dialog.AnimatedSpannableDialogModel
import com.dalsaLix.model.mini_apps.MiniAppItem
import com.dalsaLix.model.state.GlobalState
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.domain.interactor.mini_apps.MiniAppsInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.ui.mini_apps.base.BaseMiniAppsPresenter
import com.dalsaLix.utils.extentions.common.addRepeatingItems
import com.dalsaLix.utils.helper.ForkPremiumHelper
import com.dalsaLix.utils.helper.MiniAppsHelper
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import moxy.InjectViewState
import org.telegram.messenger.ApplicationLoader
import org.telegram.messenger.R
import java.util.concurrent.TimeUnit

@InjectViewState
class MiniAppsRootPresenter(
    private val miniAppsInteractor: MiniAppsInteractor,
    private val resourceManager: ResourceManager,
    schedulersProvider: SchedulersProvider,
    telegramApi: TelegramApi
) : BaseMiniAppsPresenter<MiniAppsRootView>(schedulersProvider, telegramApi) {

    /**
     * Stays true until a search succeeds. While true, Loading results show placeholders;
     * afterwards a reload leaves the current list on screen until the new result arrives.
     */
    private var isInitialItemsLoading = true
    private var items: MutableList<BaseNode> = mutableListOf()
    /**
     * Starts with "" so the search pipeline emits at once on subscribe: "" skips the interactor,
     * yields an empty success, and updateList shows the Empty.Common state.
     */
    private var searchQuery = BehaviorSubject.createDefault("")
    private var searchPublishSubject = PublishSubject.create<String>()

    init {
        MiniAppsHelper.syncMiniApps()

        // Only queries that stayed unchanged for a while are reported to analytics
        searchPublishSubject.debounce(4L, TimeUnit.SECONDS, schedulersProvider.computation())
            .distinctUntilChanged()
            .switchMap {
                // The range holds for any non-empty string, so empty queries are never tracked.
                if (it.length in 1..Int.MAX_VALUE) {
                    AnalyticsManager.trackEvent(AnalyticsEvent.MiniAppSearchQuery(it))
                }

                // Tracking is a side effect here; the query passes through unchanged and the
                // subscriber ignores it.
                Observable.just(it)
            }
            .observeOn(schedulersProvider.ui())
            .subscribe {
            }
            .apply { autoDispose(this) }
    }

    fun onSearchExpand() {
        viewState.setSearchVisibility(true)

        renderGlobalState(GlobalState.Empty.Common)
        // Makes the next Loading result show placeholders again.
        isInitialItemsLoading = true
    }

    fun onSearchCollapse() {
        viewState.setSearchVisibility(false)
        // Resetting the query to "" leads, after the debounce, to an empty success and the Empty
        // state. If the last query was already "", distinctUntilChanged drops it and nothing is
        // re-rendered.
        items.clear()
        searchQuery.onNext("")
    }

    fun onSearch(newSearchText: String) {
        searchQuery.onNext(newSearchText)
    }

    fun setupNavigationRouter() {
        viewState.onSetupNavigationRouter()
    }

    fun selectTab(position: Int) {
        viewState.onTabSelected(position)
    }

    fun wantToAddMiniApp() {
        viewState.showDialogAboutAddingMiniApp(
            AnimatedSpannableDialogModel(
                animatedIcon = R.raw.utyan_call,
                title = resourceManager.getString(R.string.mini_apps_support_dialog_title),
                description = resourceManager.getString(R.string.mini_apps_support_dialog_description),
                buttonText = resourceManager.getString(R.string.mini_apps_support_button),
            )
        )
    }

    fun selectMiniAppsTab() {
        selectTab(0)
    }

    fun onWriteToSupportClick() {
        AnalyticsManager.trackEvent(AnalyticsEvent.MiniAppWriteSupport)

        if (ApplicationLoader.isNetworkOnline()) {
            viewState.goToSupport("https://t.me/" + ForkPremiumHelper.supportChatUsername)
        } else {
            viewState.showError(resourceManager.getString(R.string.common_error_no_internet))
        }
    }

    private fun observeSearchQuery() {
        searchQuery
            .debounce(300L, TimeUnit.MILLISECONDS, schedulersProvider.computation())
            .distinctUntilChanged()
            .switchMap {
                if (it.length in 1..Int.MAX_VALUE) {
                    // A new query arriving makes switchMap drop the previous in-flight search, so
                    // only the latest query's results render.
                    searchPublishSubject.onNext(it)
                    miniAppsInteractor.search(it)
                } else {
                    Observable.just(Result.success(emptyList()))
                }
            }
            .observeOn(schedulersProvider.ui())
            .subscribe(
                {
                    when (it) {
                        is Result.Success -> {
                            isInitialItemsLoading = false
                            updateList(it.data.mapToUi(resourceManager))
                        }

                        is Result.Error -> {
                            // The cached items are left untouched; only the screen is replaced
                            // with a NoInternet or Unexpected state item.
                            renderGlobalState(
                                if (it.error.isNoConnectionStatus()) GlobalState.NoInternet
                                else GlobalState.Unexpected
                            )
                        }

                        is Result.Loading -> {
                            // Only the first load, or the first after search expands, shows
                            // placeholders.
                            if (isInitialItemsLoading) {
                                renderPlaceHolderItems()
                            }
                        }
                    }
                },
                {
                    timberErr(it)
                }
            )
            .apply { autoDispose(this) }
    }

    override fun onFirstViewAttach() {
        AnalyticsManager.trackEvent(AnalyticsEvent.MiniAppsOpened)

        viewState.setSearchVisibility(false)
        // Subscribing here rather than in init means the default "" emission reaches an attached
        // view.
        observeSearchQuery()
    }

    /**
     * Clears the shared list, then shows either the Empty state or the mapped items.
     */
    private fun updateList(miniApps: List<MiniAppItem>) {
        items.clear()

        if (miniApps.isEmpty()) {
            renderGlobalState(GlobalState.Empty.Common)
        } else {
            items.addAll(
                buildItemsToRender(
                    isLoading = false,
                    miniApps = miniApps,
                )
            )

            viewState.renderItems(items)
        }
    }

    private fun buildItemsToRender(
        isLoading: Boolean,
        miniApps: List<MiniAppItem>
    ): MutableList<BaseNode> = mutableListOf<BaseNode>().apply {
        if (isLoading) {
            // Twelve identical placeholder entries stand in for results while loading.
            addRepeatingItems(12) {
                MiniAppItem.Placeholder
            }
        } else {
            addAll(miniApps)
        }
    }

    private fun renderGlobalState(globalState: GlobalState) {
        viewState.renderItems(mutableListOf<BaseNode>(GlobalStateItem(globalState)))
    }

    private fun renderPlaceHolderItems() {
        // Assigns a new list instead of filling the old one; updateList later clears and refills
        // this same list.
        items = buildItemsToRender(
            isLoading = true,
            miniApps = emptyList(),
        )
        viewState.renderItems(items)
    }

    /**
     * Reloads are ignored on this screen.
     */
    override fun handleReloadTgWebApps() {}

}
