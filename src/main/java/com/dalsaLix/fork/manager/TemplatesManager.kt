/*
 * Per-account manager for message templates. The channel id and panel type live in account
 * preferences, and the templates live in a database table filtered by user id. readPreferences
 * builds settings with an empty template map, which readDatabase fills from the table.
 * diffSettings writes each changed part back to preferences, the database and an optional sync
 * state, while applyFromSync takes the other direction, from sync state into settings. Outgoing
 * template messages wait in pendingMessages under their random id until commitTemplate saves them
 * with their real message id.
 */
package com.dalsaLix.fork.manager

import androidx.sqlite.db.SimpleSQLiteQuery

import com.dalsaLix.fork.enums.TemplatesPanelType
import com.dalsaLix.fork.enums.TemplatesSortingType
import com.dalsaLix.fork.extensions.runOnBackground
import com.dalsaLix.fork.extensions.runOnUI
import com.dalsaLix.fork.manager.base.BaseAccountSettingsManager
import com.dalsaLix.fork.manager.base.DatabaseReader
import com.dalsaLix.fork.manager.base.PreferencesMigrator
import com.dalsaLix.fork.manager.base.SettingsSynchronizer
import com.dalsaLix.fork.mapper.mapToDb
import com.dalsaLix.fork.mapper.mapToDomain
import com.dalsaLix.fork.model.settings.templates.TemplateSettings
import com.dalsaLix.fork.model.settings.templates.TemplatesSettings
import com.dalsaLix.fork.utils.BooleanWrapper
import com.dalsaLix.fork.utils.orAssign
import com.dalsaLix.storage.data.locale.db.dao.main.TemplatesDao
import com.dalsaLix.storage.data.utils.extentions.equalsIgnoreCase
import com.dalsaLix.storage.data.utils.extentions.joinByComma
import com.dalsaLix.storage.data.utils.extentions.removeAll
import com.dalsaLix.storage.domain.model.sync.SyncState
import com.dalsaLix.storage.domain.model.sync.templates.TemplateState
import com.dalsaLix.storage.domain.model.sync.templates.TemplatesState
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import com.dalsaLix.utils.extentions.common.withForkPrefix

import org.koin.core.component.inject
import org.telegram.messenger.ChatObject
import org.telegram.messenger.NotificationCenter

class TemplatesManager(
    currentAccount: Int
) : BaseAccountSettingsManager<TemplatesSettings, TemplatesState>(currentAccount), DatabaseReader<TemplatesSettings>, SettingsSynchronizer<TemplatesSettings, TemplatesState>, PreferencesMigrator<TemplatesSettings> {

    /**
     * Each key gets the fork prefix and is computed once, on first use.
     */
    private object PreferenceKeys {
        val channelId by lazy { "templatesChannelId".withForkPrefix() }
        val panelType by lazy { "templatesMode".withForkPrefix() }
        /**
         * Unlike the other two keys, this one is not returned by getPreferenceKeys.
         */
        val isAutoDisableChecked by lazy { "templatesAutoDisableChecked".withForkPrefix() }
    }

    private companion object {

    }

    /**
     * Each of the three blocks below ORs its own change flag into shouldUpdateUI, so the flag ends
     * true if any part changed. stateLazy is only evaluated inside a changed branch, so the sync
     * state is never built when nothing differs.
     */
    override fun diffSettings(
        oldSettings: TemplatesSettings,
        newSettings: TemplatesSettings,
        stateLazy: Lazy<TemplatesState?>?,
        shouldUpdateUI: BooleanWrapper
    ) {
        shouldUpdateUI.orAssign(
            (oldSettings.channelId != newSettings.channelId).also { hasChanged ->
                if (hasChanged) {
                    preferences.edit().putLong(PreferenceKeys.channelId, newSettings.channelId).apply()
                    stateLazy?.value?.channelId = newSettings.channelId
                }
            }
        )

        shouldUpdateUI.orAssign(
            (oldSettings.panelType != newSettings.panelType).also { hasChanged ->
                if (hasChanged) {
                    preferences.edit().putString(PreferenceKeys.panelType, newSettings.panelType.name).apply()
                    stateLazy?.value?.panelType = newSettings.panelType.name
                }
            }
        )

        // Example: old {1:A, 2:B} and new {2:B', 3:C} give update {2:B', 3:C} and delete {1:null},
        // and the result is true. If both maps are empty, the database and state are left
        // untouched.
        shouldUpdateUI.orAssign(
            run {
                val oldTemplates = oldSettings.templates
                val newTemplates = newSettings.templates
                val templatesToUpdate = newTemplates.filter {
                    !oldTemplates.containsKey(it.key) || oldTemplates[it.key] != it.value
                }
                val templatesToDelete = oldTemplates.filter {
                    !newTemplates.containsKey(it.key)
                }.mapValues { null }
                return@run if (templatesToUpdate.isEmpty() && templatesToDelete.isEmpty()) {
                    false
                } else {
                    // The id is copied into a local before the background block, so both queries
                    // use the id read at diff time.
                    val userId = userId
                    runOnBackground {
                        // Rows of this user whose sub primary key is among the deleted keys are
                        // removed first. The changed and new templates are then inserted or
                        // replaced, all off the calling thread.
                        dao.deleteUserDataByPrimaryKeys(
                            SimpleSQLiteQuery(
                                "DELETE FROM ${dao.getTableName()} " +
                                    "WHERE userId = $userId AND ${dao.getSubPrimaryKey()} IN (" +
                                    templatesToDelete.keys.map { it.toString() }.joinByComma() + ")"
                            )
                        )
                        dao.insertOrReplace(
                            templatesToUpdate.values.map {
                                it.mapToDb(userId)
                            }
                        )
                    }
                    // The state receives only the changed entries rather than the full map, and
                    // deleted keys are kept with null values.
                    stateLazy?.value?.apply {
                        templates = (templatesToUpdate + templatesToDelete)
                            .map {
                                it.key to it.value?.let { template ->
                                    TemplateState(
                                        messageId = template.messageId,
                                        groupId = template.groupId,
                                        name = template.name,
                                        creationDate = template.creationDate,
                                        usageRating = template.usageRating
                                    )
                                }
                            }.toMap()
                    }
                    return@run true
                }
            }
        )
    }

    /**
     * The channel id, templates and panel type are applied in that order, and a null field in the
     * sync state keeps the old value. Synced templates replace the whole map: entries with null
     * values are dropped and the rest are keyed by messageId.
     */
    override fun applyFromSync(
        oldSettings: TemplatesSettings,
        featureSyncState: TemplatesState
    ): TemplatesSettings {
        return oldSettings
            .let {
                featureSyncState.channelId?.let { settingsChannelId ->
                    it.setChannelId(settingsChannelId)
                } ?: run {
                    it
                }
            }.let {
                featureSyncState.templates?.let { templates ->
                    it.copy(
                        templates = templates.mapNotNull { (_, value) ->
                            value?.let {
                                it.messageId to TemplateSettings(
                                    messageId = it.messageId,
                                    groupId = it.groupId,
                                    name = it.name,
                                    creationDate = it.creationDate,
                                    usageRating = it.usageRating
                                )
                            }
                        }.toMap()
                    )
                } ?: run {
                    it
                }
            }.let {
                // The flag is set on the first call, so the auto-disable branch below can run at
                // most once for these preferences.
                val isAutoDisableChecked = preferences.getBoolean(PreferenceKeys.isAutoDisableChecked, false)
                if (!isAutoDisableChecked) {
                    preferences.edit().putBoolean(PreferenceKeys.isAutoDisableChecked, true).apply()
                }
                // On the first sync without a templates channel the panel is turned off once
                if (!isAutoDisableChecked && it.channelId == -1L) {
                    // The panel change is posted to the UI thread through editSettings(true). This
                    // call itself returns the settings unchanged and ignores the synced panel
                    // type.
                    runOnUI {
                        editSettings(true) {
                            setPanelType(TemplatesPanelType.OFF)
                        }
                    }
                    it
                } else {
                    // The raw name is matched case-insensitively, and an unknown name keeps the
                    // current panel type.
                    featureSyncState.panelType?.let { rawPanelType ->
                        TemplatesPanelType.values().firstOrNull { type ->
                            type.name.equalsIgnoreCase(rawPanelType)
                        }?.let { panelType ->
                            it.setPanelType(panelType)
                        } ?: run {
                            it
                        }
                    } ?: run {
                        it
                    }
                }
            }
    }

    /**
     * Stored as the enum name in PreferenceHelper. A missing or unmatched name falls back to the
     * default of the first enum entry. Setting a value also posts the UI update.
     */
    var sortingType: TemplatesSortingType
        get() {
            return preferenceHelper.templatesSortingType.let { rawSortingType ->
                TemplatesSortingType.values().firstOrNull { it.name.equalsIgnoreCase(rawSortingType) }
            } ?: TemplatesSortingType.values().first().default
        }
        set(value) {
            preferenceHelper.templatesSortingType = value.name
            updateUI()
        }

    /**
     * Holds what commitTemplate needs to create a template once the sent message has a real id.
     */
    private class PendingMessage(
        val groupId: Long, val templateName: String
    )

    private val dao: TemplatesDao by inject()
    private val preferenceHelper: PreferenceHelper by inject()

    /**
     * Keyed by the message random id and kept in insertion order. A repeated random id replaces
     * the earlier entry.
     */
    private val pendingMessages = linkedMapOf<Long, PendingMessage>()

    override val managerName: String = "templates"

    override fun getPreferenceKeys(): List<String> {
        return listOf(
            PreferenceKeys.channelId,
            PreferenceKeys.panelType
        )
    }

    /**
     * Listeners of templatesSettingsUpdated refresh on this notification.
     */
    override fun updateUI() {
        notificationCenter.postNotificationName(NotificationCenter.templatesSettingsUpdated)
    }

    /**
     * Pending sends are dropped on reload, so a later commitTemplate for them does nothing.
     */
    override fun onReload() {
        pendingMessages.clear()
    }

    /**
     * The channel id defaults to -1, meaning no channel. If a panel name is stored, or there is no
     * channel, the stored name is parsed. If no name is stored, the name in appPreferences (or in
     * these preferences when that is null) is parsed, with the first entry's default as the last
     * fallback. Example: channelId 42 with no stored name gives OVAL, while channelId -1 with no
     * name anywhere gives the default.
     */
    override fun readPreferences(): TemplatesSettings {
        val channelId = preferences.getLong(PreferenceKeys.channelId, -1)
        val panelTypeString = preferences.getString(PreferenceKeys.panelType, "")
        val panelType = if (!panelTypeString.isNullOrEmpty() || channelId == -1L) {
            preferences.getString(PreferenceKeys.panelType, null)?.let { rawPanelType ->
                TemplatesPanelType.values().firstOrNull { it.name.equalsIgnoreCase(rawPanelType) }
                    ?: TemplatesPanelType.values().first().default
            } ?: (appPreferences ?: preferences).getString(PreferenceKeys.panelType, null)?.let { rawPanelType ->
                TemplatesPanelType.values().firstOrNull { it.name.equalsIgnoreCase(rawPanelType) }
                    ?: TemplatesPanelType.values().first().default
            } ?: TemplatesPanelType.values().first().default
        } else {
            TemplatesPanelType.OVAL
        }
        return TemplatesSettings(
            channelId = channelId,
            panelType = panelType,
            templates = emptyMap()
        )
    }

    /**
     * Loads every row of the current user and keys each one by messageId. If two rows share a
     * messageId, the later one wins in toMap.
     */
    override fun readDatabase(settings: TemplatesSettings): TemplatesSettings {
        val list = dao.getUserData(SimpleSQLiteQuery("SELECT * FROM ${dao.getTableName()} WHERE userId = $userId"))
        return settings.copy(
            templates = list.map {
                it.messageId to it.mapToDomain()
            }.toMap()
        )
    }

    override fun newFeatureSyncStateInstance(): TemplatesState = TemplatesState()

    /**
     * Attaches this feature's state to the shared sync state.
     */
    override fun mergeWithSyncState(syncState: SyncState, featureSyncState: TemplatesState) {
        syncState.templatesState = featureSyncState
    }

    /**
     * Builds a full snapshot for sync, unlike the delta written in diffSettings. Templates with
     * null values are left out.
     */
    override fun mapSettingsToFeatureSyncState(settings: TemplatesSettings): TemplatesState {
        return TemplatesState(
            channelId = settings.channelId,
            panelType = settings.panelType.name,
            templates = settings.templates
                .mapNotNull { (_, value) ->
                    value?.let {
                        it.messageId to TemplateState(
                            messageId = it.messageId,
                            groupId = it.groupId,
                            name = it.name,
                            creationDate = it.creationDate,
                            usageRating = it.usageRating
                        )
                    }
                }.toMap()
        )
    }

    /**
     * Settings stored with a lower version are passed through migrateSettings.
     */
    override fun getPreferencesVersion(): Int {
        return 2
    }

    /**
     * Versions other than 2 return the settings unchanged.
     */
    override fun migrateSettings(settings: TemplatesSettings, migrateToVersion: Int): TemplatesSettings {
        return when (migrateToVersion) {
            // The step to version 2 turns off the panel of settings with no channel, and the
            // change is persisted.
            2 -> {
                when (settings.channelId) {
                    -1L -> {
                        preferences.edit().putString(PreferenceKeys.panelType, TemplatesPanelType.OFF.name).apply()
                        settings.copy(panelType = TemplatesPanelType.OFF)
                    }
                    else -> settings
                }
            }
            else -> settings
        }
    }

    /**
     * The chat is looked up in memory first, then read synchronously from storage and cached in
     * the controller. It is valid only if found, the user is in it, and the user can write to it.
     */
    fun checkValidTemplatesChat(chatId: Long): Boolean {
        val chat = messagesController.getChat(chatId) ?: messagesStorage.getChatSync(chatId)?.also {
            messagesController.putChat(it, true)
        }
        return chat != null && !ChatObject.isNotInChat(chat) && ChatObject.canWriteToChat(chat)
    }

    /**
     * Only this user's rows are removed, so other accounts in the same table are kept.
     */
    override fun clearDatabase() {
        dao.clearUserData(SimpleSQLiteQuery("DELETE FROM ${dao.getTableName()} WHERE userId = $userId"))
    }

    /**
     * Date sorts oldest first, name sorts ascending, and usage sorts highest rating first.
     */
    fun getTemplatesList(): List<TemplateSettings> {
        return when (sortingType) {
            TemplatesSortingType.DATE -> settings.templatesByGroupedMessages
                .sortedBy { it.creationDate }
            TemplatesSortingType.NAME -> settings.templatesByGroupedMessages
                .sortedBy { it.name }
            TemplatesSortingType.USAGE -> settings.templatesByGroupedMessages
                .sortedByDescending { it.usageRating }
        }
    }

    /**
     * Call this before the message is sent, so commitTemplate can later find the entry by random
     * id.
     */
    fun addPendingTemplate(randomId: Long, groupId: Long, templateName: String) {
        pendingMessages[randomId] = PendingMessage(groupId, templateName)
    }

    /**
     * Drops the entries for the given random ids, for example sends that will not produce a
     * template.
     */
    fun removePendingTemplates(messageRandomIds: List<Long>) {
        pendingMessages.removeAll(messageRandomIds)
    }

    /**
     * If the random id is not pending, nothing happens. Otherwise the entry is removed and the
     * template is added with the real message id, through editSettings.
     */
    fun commitTemplate(randomId: Long, messageId: Int) {
        pendingMessages.remove(randomId)?.let {
            editSettings {
                addTemplate(messageId, it.groupId, it.templateName)
            }
        }
    }

}
