/*
 * Drives the message-filters screen. It subscribes to the current user's filter stream, splits the
 * filters into disabled suggested ones and active ones, and renders them as one list under
 * headers, with a counter capped at ten. Clicks on filters, their option menus and the add button
 * are gated by premium status and routed either to the view or to MessagesFiltrationHelper, whose
 * stream then triggers a fresh render. Premium notifications reload the stream, but while the
 * screen is paused the reload waits until onResume. Deleting a custom filter keeps it for a single
 * undo.
 */
package com.dalsaLix.ui.messages_filter

import com.dalsaLix.common.IdFabric
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.mapper.messages_filter.mapToUi
import com.dalsaLix.model.HeaderItem
import com.dalsaLix.model.ItemOptionsModel
import com.dalsaLix.model.common.AnimatedHeaderItem
import com.dalsaLix.model.common.SectionSpaceItem
import com.dalsaLix.model.dialog.DialogModel
import com.dalsaLix.model.messages_filter.HeaderWithCounterItem
import com.dalsaLix.model.messages_filter.MessagesFilterActionItem
import com.dalsaLix.model.messages_filter.MessagesFilterExtended
import com.dalsaLix.model.messages_filter.MessagesFilterItem
import com.dalsaLix.model.messages_filter.SuggestedMessagesFilterItem
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.model.messages_filter.MessagesFilter
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.ui.base.mvp.base.BasePresenter
import com.dalsaLix.utils.helper.ForkPremiumHelper
import com.dalsaLix.utils.helper.MessagesFiltrationHelper
import moxy.InjectViewState
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.R

@InjectViewState
class MessagesFiltersPresenter(
    private val resourceManager: ResourceManager,
    private val schedulersProvider: SchedulersProvider
) : BasePresenter<MessagesFiltersView>(), NotificationCenter.NotificationCenterDelegate {

    companion object {
        /**
         * Limit on active filters. It sets the counter header, decides whether suggestions are
         * enabled, hides the create row and blocks enabling further suggestions.
         */
        private const val MAX_FILTERS_COUNT = 10
    }

    /**
     * Latest emission from the filter stream. Opening details and editing look filters up here
     * because the details screen takes the extended model.
     */
    private val extendedFilters = mutableListOf<MessagesFilterExtended>()
    /**
     * The plain filters taken from extendedFilters in the same order, used for mapping and
     * deletion.
     */
    private val filters = mutableListOf<MessagesFilter>()
    /**
     * Rebuilt on every mapFiltersAndRender and holds every filter except disabled suggested ones,
     * so its size is the active count.
     */
    private val filtersItems = mutableListOf<MessagesFilterItem>()
    private val suggestedFiltersItems = mutableListOf<SuggestedMessagesFilterItem>()
    /**
     * Set when a premium notification arrives while paused, so the reload runs once in onResume.
     */
    private var hasPendingPremiumUpdates = false
    private var isPaused = false
    /**
     * Holds only the last deleted custom filter; a second deletion overwrites it, so only that one
     * can be restored.
     */
    private var recentlyDeletedFilter: MessagesFilter? = null

    fun onResume() {
        isPaused = false
        if (hasPendingPremiumUpdates) {
            loadFilters()
            hasPendingPremiumUpdates = false
        }
    }

    fun onPause() {
        isPaused = true
    }

    fun onAddFilterClick() {
        if (ForkPremiumHelper.isPremium()) {
            viewState.openFilterDetailsScreen(null)
        } else {
            viewState.showPremiumRequiredDialog()
        }
    }

    fun onFilterClick(filterId: String) {
        if (!ForkPremiumHelper.isPremium()) {
            viewState.showPremiumRequiredDialog()
            return
        }
        // Unknown ids are ignored without feedback.
        val extendedFilter = extendedFilters.find { it.messagesFilter.id == filterId } ?: return
        if (extendedFilter.messagesFilter.isCustom) {
            viewState.openFilterDetailsScreen(extendedFilter)
        } else if (!extendedFilter.messagesFilter.isEnabled) {
            // Uses the active count of the last render. With 9 active the tenth is allowed; with
            // 10 a toast is shown instead.
            if (filtersItems.size < MAX_FILTERS_COUNT) {
                MessagesFiltrationHelper.updateFilter(
                    updatedMessagesFilter = extendedFilter.messagesFilter.copy(isEnabled = true)
                )
                AnalyticsManager.trackEvent(
                    AnalyticsEvent.MessagesFilterSuggestedModified(isEnabled = true)
                )
            } else {
                viewState.showToast(
                    resourceManager.getString(
                        R.string.messages_filters_active_filters_maximum_reached
                    )
                )
            }
        }
    }

    fun onFilterOptionsClick(item: MessagesFilterItem) {
        if (ForkPremiumHelper.isPremium()) {
            // Custom filters get Edit and Delete, all others only Delete.
            viewState.showMenuItems(getFilterItemOptions(item.isCustom), item.id)
        } else {
            viewState.showPremiumRequiredDialog()
        }
    }

    fun onMenuItemClick(itemId: Int, filterId: String) {
        when (itemId) {
            IdFabric.Menu.EDIT -> {
                viewState.openFilterDetailsScreen(
                    extendedFilters.firstOrNull { it.messagesFilter.id == filterId } ?: return
                )
            }

            IdFabric.Menu.DELETE -> {
                // Only asks for confirmation; the actual removal happens in deleteFilter.
                viewState.showDeleteFilterConfirmationDialog(
                    filterId = filterId,
                    dialogModel = DialogModel(
                        title = resourceManager.getString(R.string.messages_filter_delete_confirmation_title),
                        message = resourceManager.getString(R.string.messages_filter_delete_confirmation_description),
                        negativeButtonText = resourceManager.getString(R.string.common_cancel),
                        positiveButtonText = telegramString(R.string.Delete)
                    )
                )
            }
        }
    }

    private fun loadFilters() {
        // distinctUntilChanged drops an emission equal to the previous one, so an unchanged list
        // is not re-rendered. Results are handled on the UI scheduler because they touch view
        // state.
        MessagesFiltrationHelper.currentUserMessagesFiltersSubject
            .distinctUntilChanged()
            .subscribeOn(schedulersProvider.io())
            .observeOn(schedulersProvider.ui())
            .subscribe(
                { filters ->
                    extendedFilters.apply {
                        // The list is replaced, not merged, so filters removed elsewhere vanish
                        // from the screen.
                        clear()
                        addAll(filters)
                    }
                    this.filters.apply {
                        clear()
                        addAll(extendedFilters.map { it.messagesFilter })
                    }

                    mapFiltersAndRender()
                },
                {
                    // Errors are only logged; the screen keeps the last rendered list.
                    timberErr(it)
                }
            )
            .autoDispose()
    }

    fun deleteFilter(filterId: String) {
        // An unknown id skips the bulletin and analytics but still reaches the helper's delete
        // below.
        filters.find { it.id == filterId }?.let { filter ->
            if (filter.isCustom) {
                // Kept for onUndoFilterDeletedClick, which restores it through updateFilter.
                recentlyDeletedFilter = filter
                viewState.showFilterDeletedBulletin(
                    resourceManager.getString(
                        R.string.messages_filters_deleted,
                        filter.getTitle(resourceManager)
                    )
                )
            } else {
                // Removing a suggested filter is tracked as disabling it (isEnabled false), the
                // counterpart of the enable event in onFilterClick.
                AnalyticsManager.trackEvent(AnalyticsEvent.MessagesFilterSuggestedModified(false))
            }
        }
        MessagesFiltrationHelper.deleteFilter(filterId)
    }

    fun onUndoFilterDeletedClick() {
        // Does nothing if no custom filter has been deleted yet.
        MessagesFiltrationHelper.updateFilter(recentlyDeletedFilter ?: return)
    }

    override fun onFirstViewAttach() {
        loadFilters()
    }

    override fun didReceivedNotification(id: Int, account: Int, vararg args: Any) {
        when (id) {
            NotificationCenter.forkPremiumActivated,
            NotificationCenter.forkPremiumChecked -> {
                // While paused the reload is only flagged; onResume performs it.
                if (isPaused) {
                    hasPendingPremiumUpdates = true
                } else {
                    loadFilters()
                }
            }
        }
    }

    private fun mapFiltersAndRender() {
        filtersItems.clear()
        suggestedFiltersItems.clear()
        // Non-premium users see lock icons; the flag is computed once per render.
        val showPremiumIcon = ForkPremiumHelper.isPremium().not()
        filters.forEach { filter ->
            val suggestedData = filter.suggestedData
            // Disabled suggested filters go to the recommended section. Everything else, whether
            // custom or an enabled suggestion, counts as active.
            if (suggestedData != null && !filter.isEnabled) {
                suggestedFiltersItems += SuggestedMessagesFilterItem(
                    id = filter.id,
                    title = resourceManager.getString(suggestedData.nameResId),
                    subtitle = resourceManager.getString(suggestedData.descriptionResId),
                    isLocked = showPremiumIcon,
                    isEnabled = filtersItems.size < MAX_FILTERS_COUNT
                )
            } else {
                filtersItems += filter.mapToUi(resourceManager, showPremiumIcon)
            }
        }
        // The last suggestion drops its divider because a section space follows it.
        suggestedFiltersItems.lastOrNull()?.isDividerVisible = false
        // Non-custom filters come first, then each group is ordered by creation time. For example,
        // (custom,5), (suggested,9), (custom,2) become suggested 9, custom 2, custom 5.
        filtersItems.sortWith(
            compareBy<MessagesFilterItem>({ it.isCustom }, { it.creationTime })
        )
        // sortBy is stable, so the creation-time order within each group is kept.
        filtersItems.sortBy { it.isCustom }

        renderItems()
    }

    private fun renderItems() {
        viewState.renderItems(
            buildList {
                add(
                    AnimatedHeaderItem(
                        drawableRes = R.raw.fork_tutorial_be_carefull,
                        text = resourceManager.getString(R.string.messages_filters_description)
                    )
                )
                // The recommended section appears only when at least one disabled suggestion
                // exists.
                if (suggestedFiltersItems.isNotEmpty()) {
                    add(HeaderItem(text = resourceManager.getString(R.string.messages_filters_recommended)))
                    addAll(suggestedFiltersItems)
                    add(SectionSpaceItem)
                }
                // With three active filters, for example, this shows 3 of 10.
                add(
                    HeaderWithCounterItem(
                        title = resourceManager.getString(R.string.messages_filters),
                        maxValue = MAX_FILTERS_COUNT,
                        currentValue = filtersItems.size
                    )
                )
                // Below the limit, a create row follows the filters, locked for non-premium users.
                // At the limit that row is omitted and the last filter loses its divider so
                // nothing trails it.
                if (filtersItems.size < MAX_FILTERS_COUNT) {
                    addAll(filtersItems)
                    add(
                        MessagesFilterActionItem(
                            iconResId = R.drawable.fork_ic_plus_filled,
                            title = resourceManager.getString(R.string.messages_filters_create),
                            isLocked = ForkPremiumHelper.isPremium().not()
                        )
                    )
                } else {
                    filtersItems.lastOrNull()?.isDividerVisible = false
                    addAll(filtersItems)
                }
            }
        )
    }

    /**
     * Builds the option-menu entries; their ids match the branches in onMenuItemClick.
     */
    private fun getFilterItemOptions(isCustomFilter: Boolean) = buildList {
        if (isCustomFilter) {
            add(
                ItemOptionsModel(
                    id = IdFabric.Menu.EDIT,
                    icon = R.drawable.msg_edit,
                    title = telegramString(R.string.Edit)
                )
            )
        }
        add(
            ItemOptionsModel(
                id = IdFabric.Menu.DELETE,
                icon = R.drawable.msg_delete,
                title = telegramString(R.string.Delete),
                isRedItem = true
            )
        )
    }
}
