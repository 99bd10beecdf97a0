/*
 * Keeps one account's topic settings: three bar flags live in shared preferences, and topic
 * records live in a database table filtered by userId. The topic records are also turned into and
 * out of a sync state. readPreferences builds settings with an empty topic map, and readDatabase
 * then fills that map from this user's rows. diffSettings compares old and new settings, saves
 * changed flags, deletes and rewrites changed topic rows on a background thread, and records every
 * change in the sync state. filterTopics splits each topic's dialogs into main and archive sets,
 * which getDialogsTopics and getFilteredDialogs later read. selectTopic tracks the chosen topic
 * per folder, with -1 meaning none.
 */
package com.dalsaLix.fork.manager

import androidx.core.content.edit
import androidx.sqlite.db.SimpleSQLiteQuery
import com.dalsaLix.fork.enums.DialogsFolder
import com.dalsaLix.fork.enums.TopicIconType
import com.dalsaLix.fork.extensions.hiddenDialogsSettings
import com.dalsaLix.fork.extensions.runOnBackground
import com.dalsaLix.fork.extensions.runOnUI
import com.dalsaLix.fork.manager.base.BaseAccountSettingsManager
import com.dalsaLix.fork.manager.base.DatabaseReader
import com.dalsaLix.fork.manager.base.SettingsSynchronizer
import com.dalsaLix.fork.mapper.mapToDb
import com.dalsaLix.fork.mapper.mapToDomain
import com.dalsaLix.fork.model.TopicFilteredDialogs
import com.dalsaLix.fork.model.settings.topics.TopicDialogSettings
import com.dalsaLix.fork.model.settings.topics.TopicSettings
import com.dalsaLix.fork.model.settings.topics.TopicsSettings
import com.dalsaLix.fork.utils.BooleanWrapper
import com.dalsaLix.fork.utils.orAssign
import com.dalsaLix.storage.data.locale.db.dao.main.TopicsDao
import com.dalsaLix.storage.data.utils.extentions.equalsIgnoreCase
import com.dalsaLix.storage.data.utils.extentions.joinByComma
import com.dalsaLix.storage.data.utils.extentions.orZero
import com.dalsaLix.storage.domain.model.sync.SyncState
import com.dalsaLix.storage.domain.model.sync.topics.TopicDialogState
import com.dalsaLix.storage.domain.model.sync.topics.TopicState
import com.dalsaLix.storage.domain.model.sync.topics.TopicsState
import com.dalsaLix.utils.extentions.common.withForkPrefix
import org.koin.core.component.inject
import org.telegram.messenger.NotificationCenter

/**
 * Per-account manager that acts as preference reader, database reader and sync translator for
 * topic settings.
 */
class TopicsManager(accountNum: Int) :
    BaseAccountSettingsManager<TopicsSettings, TopicsState>(accountNum), DatabaseReader<TopicsSettings>,
    SettingsSynchronizer<TopicsSettings, TopicsState> {
    
    /**
     * Resolved through Koin on first use.
     */
    private val dao: TopicsDao by inject()
    /**
     * Cache size last seen by filterTopics; a different size forces a topicsDidLoad notification,
     * and onReload resets it to 0.
     */
    private var lastTopicsCount = 0
    
    /**
     * Keyed by topicId; filterTopics adds or replaces an entry only when its dialog split changes.
     */
    private var filteredDialogsByTopicId = mutableMapOf<Long, TopicFilteredDialogs>()
    /**
     * -1 means no topic is selected in the main folder; hasSelectedTopic tests for exactly this
     * value.
     */
    private var selectedMainTopicId = -1L
    /**
     * Same convention as selectedMainTopicId, but for the archive folder.
     */
    private var selectedArchiveTopicId = -1L

    override val managerName: String = "topics"

    /**
     * Must list the same keys that readPreferences and diffSettings use.
     */
    override fun getPreferenceKeys(): List<String?> =
        with(PreferenceKeys) {
            listOf(isBarEnabled, isBarAtBottom, shouldShowNoTopicAtFirst)
        }

    /**
     * Defaults are bar enabled, bar at top and no-topic not first. Topics start empty because they
     * come only from the database via readDatabase.
     */
    override fun readPreferences(): TopicsSettings =
        with(preferences) {
            TopicsSettings(
                isBarEnabled = getBoolean(PreferenceKeys.isBarEnabled, true),
                isBarAtBottom = getBoolean(PreferenceKeys.isBarAtBottom, false),
                shouldShowNoTopicAtFirst = getBoolean(PreferenceKeys.shouldShowNoTopicAtFirst, false),
                topics = emptyMap(),
            )
        }

    //region db
    override fun clearDatabase() {
        // Removes every topic row of the current userId, which is written straight into the SQL
        // text.
        dao.clearUserData(
            SimpleSQLiteQuery(
                "DELETE FROM ${dao.getTableName()} " +
                        "WHERE userId = ${userId}",
            ),
        )
    }
    
    override fun readDatabase(settings: TopicsSettings): TopicsSettings =
        run {
            val userId = userId
            
            // Each row is mapped to a TopicSettings keyed by its topicId; if two rows share a
            // topicId, associate keeps the later one.
            val newSettings = dao.getUserData(
                SimpleSQLiteQuery("SELECT * FROM ${dao.getTableName()} WHERE userId = $userId"),
            )
                .associate { it.topicId to it.mapToDomain() }
            
            // The loaded map replaces the whole topic map, while the bar flags come unchanged from
            // the passed settings.
            settings.copy(topics = newSettings)
        }
    //endregion
    
    //region actions
    fun createNewTopic(dialogsIds: MutableSet<Long>): TopicSettings {
        // Both maxima below are read from this one snapshot of the settings.
        val settings = this.settings
        
        val existingTopics = settings.topics
        
        // The new id is one above the largest existing id, so ids 0 and 3 give 4; with no topics
        // the maximum is null and orZero supplies the result.
        val newTopicId = existingTopics
            .entries
            .maxOfOrNull { it.value.topicId }
            ?.plus(1)
            .orZero()
        
        // Order is computed separately from the id, so the two can differ, for example order 2
        // with id 4.
        val newTopicOrder = existingTopics
            .entries
            .maxOfOrNull { it.value.order }
            ?.plus(1)
            .orZero()
        
        // Each dialog id becomes a TopicDialogSettings entry, under a topic with an empty name, no
        // icon and not hidden. The topic is only returned; settings are not changed here.
        val newTopic = dialogsIds
            .associateWith { TopicDialogSettings(it) }
            .let { TopicSettings(newTopicId, "", null, newTopicOrder, false, it) }
        
        return newTopic
    }
    
    fun createFilteredDialogs(topicSettings: TopicSettings): TopicFilteredDialogs {
        val mainDialogIds = mutableSetOf<Long>()
        val archivedDialogIds = mutableSetOf<Long>()
        
        // Hidden dialogs are dropped, and ids with no dialog in messagesController are skipped. A
        // dialog whose folder is neither MAIN nor ARCHIVE lands in neither set.
        topicSettings.getDialogsIds()
            .filterNot { hiddenDialogsSettings().hasHiddenDialog(it) }
            .mapNotNull { messagesController.getDialog(it) }
            .forEach { dialog ->
                when (dialog.folder_id) {
                    DialogsFolder.MAIN.id -> mainDialogIds.add(dialog.id)
                    DialogsFolder.ARCHIVE.id -> archivedDialogIds.add(dialog.id)
                }
            }
        
        return TopicFilteredDialogs(topicSettings.topicId, mainDialogIds, archivedDialogIds)
    }
    
    fun filterTopics() {
        // With the bar disabled nothing is recomputed, and the cache keeps its last contents.
        if (settings.isBarEnabled) {
            val size = filteredDialogsByTopicId.values.size
            
            var changed = false
            
            // The size is taken before this pass adds new topics, so newly added topics show up
            // here only on the next call.
            if (lastTopicsCount != size) {
                lastTopicsCount = size
                changed = true
            }
            
            settings.getAllTopics().forEach {
                val filteredData = createFilteredDialogs(it)
                
                // A topic counts as changed only when its new split is unequal to the cached one.
                if (filteredDialogsByTopicId[it.topicId] != filteredData) {
                    filteredDialogsByTopicId[it.topicId] = filteredData
                    changed = true
                }
            }
            
            if (changed) {
                // However many topics changed, a single notification is posted, on the UI thread.
                runOnUI {
                    notificationCenter.postNotificationName(NotificationCenter.topicsDidLoad)
                }
            }
        }
    }

    /**
     * topicsDidLoad is also posted here directly, so it can arrive twice when filterTopics finds a
     * change.
     */
    override fun updateUI() {
        filterTopics()

        notificationCenter.postNotificationName(NotificationCenter.topicsDidLoad)
        notificationCenter.postNotificationName(NotificationCenter.topicsSettingsChanged)
    }
    
    /**
     * Deselects both folders and lets the next filterTopics notify when the cache is non-empty;
     * the cache itself is kept.
     */
    override fun onReload() {
        lastTopicsCount = 0
        selectedMainTopicId = -1L
        selectedArchiveTopicId = -1L
    }
    
    /**
     * Each changed flag is saved to preferences and copied into the sync state when one is
     * supplied. Every change ORs true into shouldUpdateUI, and a false from one check never clears
     * an earlier true.
     */
    override fun diffSettings(
        oldSettings: TopicsSettings,
        newSettings: TopicsSettings,
        stateLazy: Lazy<TopicsState?>?,
        shouldUpdateUI: BooleanWrapper,
    ) {
        val isEnabled = newSettings.isBarEnabled
        shouldUpdateUI.orAssign(
            if (oldSettings.isBarEnabled != isEnabled) {
                preferences.edit { putBoolean(PreferenceKeys.isBarEnabled, isEnabled) }
                stateLazy?.value?.apply { isBarEnabled = isEnabled }
                true
            } else {
                false
            },
        )
        
        val isBottomPosition = newSettings.isBarAtBottom
        shouldUpdateUI.orAssign(
            if (oldSettings.isBarAtBottom != isBottomPosition) {
                preferences.edit { putBoolean(PreferenceKeys.isBarAtBottom, isBottomPosition) }
                stateLazy?.value?.apply { isBarAtBottom = isBottomPosition }
                true
            } else {
                false
            },
        )
        
        val showFirst = newSettings.shouldShowNoTopicAtFirst
        shouldUpdateUI.orAssign(
            if (oldSettings.shouldShowNoTopicAtFirst != showFirst) {
                preferences.edit { putBoolean(PreferenceKeys.shouldShowNoTopicAtFirst, showFirst) }
                stateLazy?.value?.apply { shouldShowNoTopicAtFirst = showFirst }
                true
            } else {
                false
            },
        )
        
        val oldTopics = oldSettings.topics
        val newTopics = newSettings.topics
        
        // Topics that are new or differ from the old settings
        val topics = newTopics.filterNot { (id, topic) -> oldTopics.containsKey(id) && oldTopics[id] == topic }
        // Removed ids map to null so they can be merged with changed topics and sent as deletions.
        // Their keys never overlap with those of topics.
        val removedTopics = oldTopics.filterKeys { !newTopics.containsKey(it) }
            .mapValues { null }
        
        var topicsChanged = false
        
        if (topics.isNotEmpty() || removedTopics.isNotEmpty()) {
            // The userId is captured now, so the background task uses the account value from diff
            // time.
            val currentUserId = userId
            
            // Inside the task, deletion of removed topics runs before the write of new and changed
            // ones.
            runOnBackground {
                dao.deleteUserDataByPrimaryKeys(
                    SimpleSQLiteQuery(
                        "DELETE FROM ${dao.getTableName()} " +
                                "WHERE userId = $currentUserId " +
                                "AND ${dao.getSubPrimaryKey()} IN (${removedTopics.map { (id, _) -> id.toString() }.joinByComma()})",
                    ),
                )
                
                // Every new or changed topic is written as a row for currentUserId.
                dao.insertOrReplace(
                    topics.map { (_, topic) ->
                        topic.mapToDb(currentUserId)
                    },
                )
            }
            
            stateLazy?.value?.apply {
                // The two maps have disjoint keys, so the plus loses no entry.
                val changedTopicsWithRemoved = topics + removedTopics
                
                // A null topic stays null in the state, which marks that topic as removed.
                this.topics = changedTopicsWithRemoved.mapValues { (_, topic) ->
                    topic?.let {
                        // Dialogs removed from the topic are sent as null entries
                        val removedDialogs = (oldSettings.topics[it.topicId]?.dialogs?.keys ?: emptySet())
                            .filterNot { dialogId -> it.dialogs.containsKey(dialogId) }
                            .associateWith { null }
                        
                        // Null dialog entries are skipped; only present dialogs become
                        // TopicDialogState values.
                        val dialogs = it.dialogs.mapNotNull { (_, dialog) ->
                            dialog?.let { dialogSettings ->
                                dialogSettings.dialogId to TopicDialogState(dialogSettings.dialogId)
                            }
                        }
                            .toMap()
                        
                        // The icon is sent as its enum name, and applyFromSync matches it back
                        // ignoring case.
                        TopicState(
                            topicId = it.topicId,
                            name = it.name,
                            icon = it.icon?.name,
                            order = it.order,
                            isHidden = it.isHidden,
                            dialogs = dialogs + removedDialogs,
                        )
                    }
                }
            }
            
            // Set whenever any topic was added, changed or removed, even though the database write
            // is still pending.
            topicsChanged = true
        }
        
        shouldUpdateUI.orAssign(topicsChanged)
    }
    //endregion
    
    //region utils
    fun getDialogsTopics(isArchive: Boolean): List<TopicSettings> =
        filteredDialogsByTopicId.values
            .filter { topicFilteredDialogs ->
                if (isArchive) topicFilteredDialogs.archivedDialogIds.isNotEmpty() else topicFilteredDialogs.mainDialogIds.isNotEmpty()
            }
            .mapNotNull { settings.getTopic(it.topicId) }
            .filter { it.isHidden.not() }
            .sortedBy { it.order }
    
    /**
     * Main and archive folders each keep their own independent selection.
     */
    fun getSelectedTopicId(isArchive: Boolean): Long =
        if (isArchive) selectedArchiveTopicId else selectedMainTopicId
    
    fun hasSelectedTopic(isArchive: Boolean): Boolean = getSelectedTopicId(isArchive) != -1L
    
    /**
     * Returns null until filterTopics has cached this topic, or while the bar is disabled and
     * nothing was ever cached.
     */
    fun getFilteredDialogs(topicId: Long): TopicFilteredDialogs? = filteredDialogsByTopicId[topicId]
    
    /**
     * Java callers also get a two-argument overload in which reloadDialogs is true.
     */
    @JvmOverloads
    fun selectTopic(
        isArchive: Boolean,
        topicId: Long,
        reloadDialogs: Boolean = true,
    ) {
        // Selecting the id that is already selected returns early, so dialogs are not re-sorted.
        if (isArchive) {
            if (topicId != selectedArchiveTopicId) {
                selectedArchiveTopicId = topicId
            } else {
                return
            }
        } else {
            if (topicId != selectedMainTopicId) {
                selectedMainTopicId = topicId
            } else {
                return
            }
        }
        
        // Re-sorts dialogs and then asks the UI to reload them, so the list reflects the new
        // selection.
        if (reloadDialogs) {
            messagesController.sortDialogs(null)
            notificationCenter.postNotificationName(NotificationCenter.dialogsNeedReload)
        }
    }
    //endregion
    
    //region mapping
    override fun newFeatureSyncStateInstance() = TopicsState()
    
    /**
     * Attaches the topics part onto the shared sync state, replacing any earlier one.
     */
    override fun mergeWithSyncState(
        syncState: SyncState,
        featureSyncState: TopicsState,
    ) {
        syncState.topicsState = featureSyncState
    }
    
    /**
     * Null topics and null dialog entries are left out, so the state holds only existing items.
     */
    override fun mapSettingsToFeatureSyncState(settings: TopicsSettings): TopicsState =
        TopicsState(
            isBarEnabled = settings.isBarEnabled,
            isBarAtBottom = settings.isBarAtBottom,
            shouldShowNoTopicAtFirst = settings.shouldShowNoTopicAtFirst,
            topics = settings.topics.mapNotNull { (_, topic) ->
                topic?.let {
                    it.topicId to TopicState(
                        topicId = it.topicId,
                        name = it.name,
                        icon = it.icon?.name,
                        order = it.order,
                        isHidden = it.isHidden,
                        dialogs = it.dialogs.mapNotNull { (_, dialog) ->
                            dialog?.let { dialogSettings ->
                                dialogSettings.dialogId to TopicDialogState(dialogSettings.dialogId)
                            }
                        }
                            .toMap(),
                    )
                }
            }
                .toMap(),
        )
    
    /**
     * Each flag is applied only when the sync state carries it; a null flag keeps the old value.
     */
    override fun applyFromSync(
        oldSettings: TopicsSettings,
        featureSyncState: TopicsState,
    ): TopicsSettings {
        var settings = oldSettings
        
        featureSyncState.isBarEnabled?.let { settings = settings.setBarEnabled(it) }
        featureSyncState.isBarAtBottom?.let { settings = settings.setBarAtBottom(it) }
        featureSyncState.shouldShowNoTopicAtFirst?.let { settings = settings.setShouldShowNoTopicAtFirst(it) }
        
        // With no topic map in the sync state, the old topics stay unchanged.
        val topics = featureSyncState.topics ?: return settings
        
        // Otherwise the synced map replaces all topics; null topics and null dialogs are dropped,
        // and an unknown icon name gives a null icon.
        return settings.copy(
            topics = topics.mapNotNull { (_, state) ->
                state?.let {
                    state.topicId to TopicSettings(
                        topicId = state.topicId,
                        name = state.name,
                        icon = state.icon?.let { iconName -> TopicIconType.values().find { it.name.equalsIgnoreCase(iconName) } },
                        order = state.order,
                        isHidden = state.isHidden,
                        dialogs = state.dialogs.mapNotNull { (_, dialog) ->
                            dialog?.let {
                                dialog.dialogId to TopicDialogSettings(
                                    dialogId = dialog.dialogId,
                                )
                            }
                        }
                            .toMap(),
                    )
                }
            }
                .toMap(),
        )
    }
    //endregion

    object PreferenceKeys {
        /**
         * Each key is built by withForkPrefix on first access and then reused.
         */
        val isBarEnabled by lazy { "topicsEnabled".withForkPrefix() }
        val isBarAtBottom by lazy { "topicsBarAtBottom".withForkPrefix() }
        val shouldShowNoTopicAtFirst by lazy { "noTopicFirst".withForkPrefix() }
    }

    companion object
}
