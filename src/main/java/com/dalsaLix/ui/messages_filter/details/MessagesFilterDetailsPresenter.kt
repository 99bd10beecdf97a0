/*
 * Backs a screen that edits an existing message filter or creates a new one when `filterExtended`
 * is null. The filter has a name, up to ten words, an enabled flag and exclusions.
 * Constructor-time fields copy the starting filter into mutable working state. Each view callback
 * changes that state, rebuilds the item list with `renderItems` and refreshes the save button by
 * comparing the state against `originalFilter`. Exclusions live in a
 * `MessagesController.DialogFilter`: category bits in `flags` and peer ids in `alwaysShow`.
 * `parseDialogsFilter` turns them into rows and must run before `renderItems`. `saveChanges`
 * writes the result through `MessagesFiltrationHelper`.
 */
package com.dalsaLix.ui.messages_filter.details

import com.chad.library.adapter.base.entity.node.BaseNode
import com.dalsaLix.common.IdFabric.Menu
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.fork.extensions.toArrayList
import com.dalsaLix.gateway.TelegramControllersGateway
import com.dalsaLix.model.HeaderItem
import com.dalsaLix.model.ItemOptionsModel
import com.dalsaLix.model.common.RedTextActionItem
import com.dalsaLix.model.common.SectionDescriptionItem
import com.dalsaLix.model.common.SectionSpaceItem
import com.dalsaLix.model.dialog.DialogModel
import com.dalsaLix.model.messages_filter.ExcludedCategory
import com.dalsaLix.model.messages_filter.ExcludedChatItem
import com.dalsaLix.model.messages_filter.FeatureEnabledToggleItem
import com.dalsaLix.model.messages_filter.HeaderWithCounterItem
import com.dalsaLix.model.messages_filter.MessagesFilterActionItem
import com.dalsaLix.model.messages_filter.MessagesFilterExtended
import com.dalsaLix.model.messages_filter.MessagesFilterNameItem
import com.dalsaLix.model.messages_filter.MessagesFilterWordItem
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.utils.extentions.isZero
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.model.messages_filter.ExcludedCategoryId
import com.dalsaLix.storage.domain.model.messages_filter.MessagesFilter
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.ui.base.mvp.base.BasePresenter
import com.dalsaLix.utils.extentions.model.telegram.fullName
import com.dalsaLix.utils.helper.MessagesFiltrationHelper
import moxy.InjectViewState
import org.telegram.messenger.LocaleController
import org.telegram.messenger.MessagesController
import org.telegram.messenger.R
import org.telegram.tgnet.TLRPC

@InjectViewState
class MessagesFilterDetailsPresenter(
    private val filterExtended: MessagesFilterExtended?,
    private val resourceManager: ResourceManager,
    private val telegramControllersGateway: TelegramControllersGateway
) : BasePresenter<MessagesFilterDetailsView>() {
    
    /**
     * Baseline for change detection. Property initializers run top to bottom, so this must stay
     * above the fields that read it.
     */
    private val originalFilter: MessagesFilter = getInitialOriginalFilter()
    private var filterName: String = originalFilter.name
    /**
     * A set, so duplicate words collapse. `wordsItems` is derived from it and is rebuilt from
     * scratch after every word change.
     */
    private val words: MutableSet<String> = originalFilter.words.toMutableSet()
    private val wordsItems: MutableList<MessagesFilterWordItem> = words.mapWordsItems()
    private var isFilterEnabled: Boolean = originalFilter.isEnabled
    
    private val wordItemOptions: List<ItemOptionsModel> = createFilterItemOptions()
    private val excludedChatsItems: MutableList<ExcludedChatItem> = mutableListOf()
    
    /**
     * Hash codes of the two action rows created by the latest `renderItems`. They stay -1 until
     * the first render, and `onActionItemClick` matches clicks against them.
     */
    private var addWordItemHash: Int = -1
    private var addExclusionItemHash: Int = -1
    
    /**
     * Working copy of the exclusions. It is mutated in place by `deleteExclusion` and
     * `onExcludedChatsUpdated`.
     */
    private var excludedDialogsFilter: MessagesController.DialogFilter = getInitialChatsDialogFilter()
    /**
     * Starts true when editing and false when creating. After that, only `updateSaveAvailability`
     * recomputes it.
     */
    private var canSaveChanges: Boolean = filterExtended != null
    private var isFilterChanged: Boolean = false
    
    /**
     * Fetched from the gateway on every access rather than cached.
     */
    private val messagesController: MessagesController
        get() = telegramControllersGateway.getMessagesController()
    
    /**
     * Only marks the filter as changed. Save validity is not recomputed here.
     */
    fun onEnabledStatusToggle() {
        isFilterEnabled = !isFilterEnabled
        renderItems()
        updateSaveButton()
    }
    
    fun onFilterNameChanged(name: String) {
        filterName = name.trim()
        updateSaveAvailability()
    }
    
    /**
     * `word` is null when adding and holds the old word when editing. Editing "cat" into "dog"
     * removes one entry and adds one. Editing "cat" into an existing "dog" removes cat, but the
     * add returns false, so the list shrinks by one. If neither call changes the set, nothing is
     * re-rendered.
     */
    fun onWordAdded(word: String?, newWord: String) {
        val isWordRemoved = word?.let(words::remove) ?: false
        val isWordAdded = words.add(newWord)
        if (isWordRemoved || isWordAdded) {
            wordsItems.clear()
            wordsItems.addAll(words.mapWordsItems())
            renderItems()
            updateSaveAvailability()
        }
    }
    
    fun onDeleteFilterClick() {
        val data = DialogModel(
            resourceManager.getString(R.string.messages_filter_delete_confirmation_title),
            resourceManager.getString(R.string.messages_filter_delete_confirmation_description),
            resourceManager.getString(R.string.common_cancel),
            telegramString(R.string.Delete)
        )
        viewState.showDeleteFilterConfirmationDialog(data)
    }
    
    /**
     * Only the message text depends on the item kind. Category rows use the Telegram locale string
     * with the row's text, and unresolved peers show their raw id.
     */
    fun onDeleteExclusionClick(item: ExcludedChatItem) {
        val dialogMessage = when (item) {
            is ExcludedChatItem.Chat -> {
                resourceManager.getString(R.string.messages_filter_exclusion_remove_description, item.chat.title)
            }
            is ExcludedChatItem.ChatType -> {
                LocaleController.formatString(R.string.FilterRemoveExclusionChatText, item.text)
            }
            is ExcludedChatItem.User -> {
                resourceManager.getString(R.string.messages_filter_exclusion_remove_description, item.user.fullName)
            }
            is ExcludedChatItem.Unknown -> {
                resourceManager.getString(R.string.messages_filter_exclusion_remove_description, item.id.toString())
            }
        }
        
        val data = DialogModel(
            resourceManager.getString(R.string.messages_filter_exclusion_remove_title),
            dialogMessage,
            resourceManager.getString(R.string.common_cancel),
            telegramString(R.string.Delete)
        )
        viewState.showDeleteExclusionConfirmationDialog(data, item)
    }
    
    /**
     * Identifies the row by hash code rather than by type. A hash that matches neither stored
     * value is ignored.
     */
    fun onActionItemClick(item: MessagesFilterActionItem) {
        when (item.hashCode()) {
            addWordItemHash -> viewState.openFilterWordScreen(null)
            addExclusionItemHash -> viewState.openExcludedChatsSelectionScreen(excludedDialogsFilter)
        }
    }
    
    fun onWordOptionsClick(word: String) {
        viewState.showMenuItems(wordItemOptions, word)
    }
    
    fun onWordClick(word: String) {
        viewState.openFilterWordScreen(word)
    }
    
    /**
     * Any other id is ignored. DELETE only asks for confirmation, and the removal happens in
     * `deleteWord` once the view confirms.
     */
    fun onMenuItemClick(itemId: Int, word: String) {
        when (itemId) {
            Menu.EDIT -> {
                onWordClick(word)
            }
            Menu.DELETE -> {
                val data = DialogModel(
                    resourceManager.getString(R.string.messages_filter_delete_word_confirmation_title),
                    resourceManager.getString(R.string.messages_filter_delete_word_confirmation_description),
                    resourceManager.getString(R.string.common_cancel),
                    telegramString(R.string.Delete)
                )
                viewState.showDeleteWordConfirmationDialog(word, data)
            }
        }
    }

    /**
     * Called after the user confirms. If the word is already absent, the list is still rebuilt and
     * re-rendered.
     */
    fun deleteWord(word: String) {
        words.remove(word)
        wordsItems.clear()
        wordsItems.addAll(words.mapWordsItems())
        renderItems()
        updateSaveAvailability()
    }
    
    /**
     * A category clears its bit: flags 0b0110 with filterFlag 0b0010 gives 0b0110 and 0b1101 =
     * 0b0100. Any other item is removed from `alwaysShow` by peer id. The rows are then rebuilt
     * before rendering.
     */
    fun deleteExclusion(item: ExcludedChatItem) {
        val dialog = excludedDialogsFilter
        if (item is ExcludedChatItem.ChatType) {
            dialog.flags = dialog.flags and item.filterFlag.inv()
        } else {
            dialog.alwaysShow.remove(item.id)
        }
        parseDialogsFilter()
        renderItems()
        updateSaveButton()
    }
    
    /**
     * In create mode nothing has been stored yet, so the screen just closes.
     */
    fun deleteFilter() {
        filterExtended?.let { MessagesFiltrationHelper.deleteFilter(originalFilter.id) }
        viewState.finishScreen()
    }
    
    /**
     * Replaces both the peer list and the category bits with the selection screen's result, then
     * rebuilds the rows.
     */
    fun onExcludedChatsUpdated(excludedIds: List<Long>, newFlags: Int) {
        excludedDialogsFilter.apply {
            alwaysShow = excludedIds.toArrayList()
            flags = newFlags
        }
        
        parseDialogsFilter()
        renderItems()
        updateSaveButton()
    }
    
    /**
     * Category ids are derived from the bits. Each `ExcludedCategory` whose flag is set in `flags`
     * is mapped by its name through `ExcludedCategoryId.map`, and null results are dropped. The
     * creation event is tracked only for new filters.
     */
    fun saveChanges() {
        MessagesFiltrationHelper.updateFilter(
            originalFilter.copy(
                name = filterName,
                words = words,
                excludedPeerIds = excludedDialogsFilter.alwaysShow,
                excludedCategoriesIds = ExcludedCategory.entries.mapNotNull { category ->
                    if (excludedDialogsFilter.flags and category.filterFlag != 0) ExcludedCategoryId.map(category.name) else null
                },
                isEnabled = isFilterEnabled
            )
        )
        
        if (filterExtended == null) {
            AnalyticsManager.trackEvent(AnalyticsEvent.MessagesFilterCustomCreated)
        }
        
        viewState.finishScreen()
    }
    
    /**
     * The rows must be parsed first so the initial render already shows the exclusions.
     */
    override fun onFirstViewAttach() {
        parseDialogsFilter()
        renderItems()
    }
    
    /**
     * In edit mode the toggle and its description come first. Everything else appears only while
     * the filter is enabled, so a disabled filter shows just the toggle.
     */
    private fun renderItems() {
        val items = mutableListOf<BaseNode>()
        
        if (filterExtended != null) {
            items += FeatureEnabledToggleItem(
                resourceManager.getString(R.string.messages_filter_enable),
                isFilterEnabled
            )
            items += SectionDescriptionItem(resourceManager.getString(R.string.messages_filter_enable_description))
        }
        
        if (isFilterEnabled) {
            // The 30-character limit matches the check in `updateSaveAvailability`.
            items += MessagesFilterNameItem(filterName, maxLength = 30)
            items += SectionSpaceItem
            items += HeaderWithCounterItem(
                resourceManager.getString(R.string.messages_filter_words),
                maxValue = 10,
                currentValue = words.size
            )
            
            // Below ten words an add row follows the words and its hash is recorded. At ten words
            // the row is left out.
            if (words.size < 10) {
                items += wordsItems
                addWordItemHash = MessagesFilterActionItem(
                    R.drawable.fork_ic_plus_filled,
                    resourceManager.getString(R.string.messages_filter_add_word)
                ).let { item ->
                    items.add(item)
                    item.hashCode()
                }
            } else {
                // Hides the last word's divider because no add row follows it.
                wordsItems.lastOrNull()?.isDividerVisible = false
                items += wordsItems
            }
            
            items += SectionDescriptionItem(resourceManager.getString(R.string.messages_filter_add_description))
            
            items += HeaderItem(telegramString(R.string.FilterExclude))
            items += excludedChatsItems
            // The hash is refreshed on every render, because a new action item is created each
            // time.
            addExclusionItemHash = MessagesFilterActionItem(
                R.drawable.msg2_chats_add,
                resourceManager.getString(R.string.messages_filter_add_exclusion)
            ).let { item ->
                items.add(item)
                item.hashCode()
            }
            items += SectionDescriptionItem(resourceManager.getString(R.string.messages_filter_exclusion_description))
            
            // Only a stored filter can be removed, so the red action exists only in edit mode.
            if (filterExtended != null) {
                items += RedTextActionItem(resourceManager.getString(R.string.messages_filter_remove))
            }
        }
        
        viewState.renderItems(items)
    }
    
    private fun createFilterItemOptions(): List<ItemOptionsModel> {
        return listOf(
            ItemOptionsModel(
                id = Menu.EDIT,
                icon = R.drawable.msg_edit,
                title = telegramString(R.string.Edit)
            ),
            ItemOptionsModel(
                id = Menu.DELETE,
                icon = R.drawable.msg_delete,
                title = telegramString(R.string.Delete),
                isRedItem = true
            )
        )
    }
    
    /**
     * Clears and refills `excludedChatsItems` from `excludedDialogsFilter`, so it is safe to call
     * repeatedly.
     */
    private fun parseDialogsFilter() {
        excludedChatsItems.clear()
        
        // Adds one category row per set bit, in enum order.
        ExcludedCategory.entries.filter { excludedDialogsFilter.flags and it.filterFlag != 0 }
            .mapTo(excludedChatsItems) { ExcludedChatItem.ChatType(it.name.lowercase(), telegramString(it.titleResId), it.filterFlag) }
        
        // Ids above zero are looked up as users. Other ids are looked up as chats by their
        // negation, so -123 queries chat 123. A failed lookup yields an `Unknown` row that keeps
        // the original id.
        excludedDialogsFilter.alwaysShow.map {
            if (it > 0) {
                val user: TLRPC.User? = messagesController.getUser(it)
                if (user == null) {
                    ExcludedChatItem.Unknown(it)
                } else {
                    ExcludedChatItem.User(it, user)
                }
            } else {
                val chat: TLRPC.Chat? = messagesController.getChat(-it)
                if (chat == null) {
                    ExcludedChatItem.Unknown(it)
                } else {
                    ExcludedChatItem.Chat(it, chat)
                }
            }
        }.let(excludedChatsItems::addAll)

        // Hides the last row's divider, because the add-exclusion row follows it.
        excludedChatsItems.lastOrNull()?.isDividerVisible = false
    }
    
    /**
     * An empty name, a name over 30 characters or an empty word set disables saving. For example,
     * a 31-character name gives false.
     */
    private fun updateSaveAvailability() {
        canSaveChanges = filterName.isNotEmpty() && filterName.length <= 30 && words.isNotEmpty()
        updateSaveButton()
    }
    
    /**
     * The first flag reports whether anything differs from the baseline. The second reports
     * whether the current values are valid.
     */
    private fun updateSaveButton() {
        isFilterChanged = shouldNoticeEnabledStatusChanged() ||
            originalFilter.name != filterName ||
            originalFilter.words != words ||
            hasDialogFilterChanges()
        viewState.renderSaveButton(isFilterChanged, canSaveChanges)
    }
    
    /**
     * In edit mode, compares the category bits with `dialogFilterFlags` and the peer list with the
     * stored excluded ids. In create mode, any exclusion at all counts as a change.
     */
    private fun hasDialogFilterChanges(): Boolean {
        return filterExtended?.let {
            it.dialogFilterFlags != excludedDialogsFilter.flags || originalFilter.excludedPeerIds != excludedDialogsFilter.alwaysShow
        } ?: Unit.let {
            !(
                excludedDialogsFilter.flags.isZero() && excludedDialogsFilter.alwaysShow.isEmpty()
            )
        }
    }
    
    /**
     * A new filter has no stored enabled state, so toggling it never counts as a change.
     */
    private fun shouldNoticeEnabledStatusChanged(): Boolean {
        return filterExtended != null && originalFilter.isEnabled != isFilterEnabled
    }
    
    /**
     * Creates one word item per word, following the set's iteration order.
     */
    private fun Set<String>.mapWordsItems(): MutableList<MessagesFilterWordItem> {
        return mapTo(mutableListOf(), ::MessagesFilterWordItem)
    }
    
    /**
     * In create mode this returns an empty `DialogFilter` with its default flags and list.
     */
    private fun getInitialChatsDialogFilter(): MessagesController.DialogFilter {
        return MessagesController.DialogFilter().apply {
            filterExtended?.let {
                flags = it.dialogFilterFlags
                alwaysShow = it.messagesFilter.excludedPeerIds.toArrayList()
            }
        }
    }
    
    /**
     * Falls back to an empty filter when creating, which gives `originalFilter` a baseline in both
     * modes.
     */
    private fun getInitialOriginalFilter(): MessagesFilter {
        return filterExtended?.let(MessagesFilterExtended::messagesFilter) ?: MessagesFilter.createEmptyInstance()
    }
}
