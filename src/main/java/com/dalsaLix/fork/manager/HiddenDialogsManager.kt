/*
 * Keeps one account's hidden dialogs settings: a collapsed flag in shared preferences and the map
 * of hidden dialogs in a database table scoped by userId. readPreferences builds settings with an
 * empty map that readDatabase then fills from the table. diffSettings compares old and new
 * settings and persists the differences: preferences at once, database rows on a background
 * thread. On the UI thread it mutes newly hidden dialogs and drops them from recents, and it
 * writes the changes into the sync state. mapSettingsToFeatureSyncState and applyFromSync convert
 * between settings and sync state, and updateUI refreshes counters, folders and dialog lists.
 */
package com.dalsaLix.fork.manager

import androidx.sqlite.db.SimpleSQLiteQuery
import com.dalsaLix.fork.enums.DialogsFolder
import com.dalsaLix.fork.extensions.recentDialogsManager
import com.dalsaLix.fork.extensions.runOnBackground
import com.dalsaLix.fork.extensions.runOnUI
import com.dalsaLix.fork.manager.base.BaseAccountSettingsManager
import com.dalsaLix.fork.manager.base.DatabaseReader
import com.dalsaLix.fork.manager.base.SettingsSynchronizer
import com.dalsaLix.fork.mapper.mapToDb
import com.dalsaLix.fork.mapper.mapToDomain
import com.dalsaLix.fork.model.settings.base.ISettings
import com.dalsaLix.fork.model.settings.hidden_dialogs.HiddenDialogSettings
import com.dalsaLix.fork.model.settings.hidden_dialogs.HiddenDialogsSettings
import com.dalsaLix.fork.utils.BooleanWrapper
import com.dalsaLix.fork.utils.orAssign
import com.dalsaLix.storage.data.locale.db.dao.main.HiddenDialogsDao
import com.dalsaLix.storage.data.utils.extentions.joinByComma
import com.dalsaLix.storage.domain.model.sync.SyncState
import com.dalsaLix.storage.domain.model.sync.base.IFeatureSyncState
import com.dalsaLix.storage.domain.model.sync.hidden_dialogs.HiddenDialogState
import com.dalsaLix.storage.domain.model.sync.hidden_dialogs.HiddenDialogsState
import com.dalsaLix.utils.extentions.common.withForkPrefix
import org.koin.core.component.inject
import org.telegram.messenger.NotificationCenter

class HiddenDialogsManager(accountSlot: Int) : BaseAccountSettingsManager<ISettings, IFeatureSyncState>(accountSlot),
    DatabaseReader<ISettings>, SettingsSynchronizer<ISettings, IFeatureSyncState> {

    override val managerName: String = "hiddenDialogs"

    private val dao: HiddenDialogsDao by inject()

    /**
     * The collapsed flag defaults to true when the key is absent; hiddenDialogs is left empty
     * because it lives in the database, not in preferences.
     */
    override fun readPreferences(): HiddenDialogsSettings {
        val sharedPreferences = preferences
        return HiddenDialogsSettings(
            isCollapsed = sharedPreferences.getBoolean(
                PreferenceKeys.isCollapsed,
                true
            ),
            hiddenDialogs = emptyMap()
        )
    }

    override fun onReload() {
    }

    override fun getPreferenceKeys(): List<String> = listOf(
        PreferenceKeys.isCollapsed
    )

    override fun readDatabase(settings: ISettings) = readDatabase(settings as HiddenDialogsSettings)

    /**
     * Loads every row for this account's userId and keys the result by dialogId, so two rows with
     * the same dialogId keep only the last one; all other settings fields are copied unchanged.
     */
    fun readDatabase(settings: HiddenDialogsSettings): HiddenDialogsSettings {
        val dao = dao
        val userId = userId

        val query = SimpleSQLiteQuery(
            "SELECT * FROM ${dao.getTableName()} WHERE userId = $userId"
        )

        val hiddenDialogs = dao.getUserData(query).associate { it.dialogId to it.mapToDomain() }

        return settings.copy(hiddenDialogs = hiddenDialogs)
    }

    @Suppress("UNCHECKED_CAST")
    override fun diffSettings(
        oldSettings: ISettings,
        newSettings: ISettings,
        stateLazy: Lazy<IFeatureSyncState?>?,
        shouldUpdateUI: BooleanWrapper
    ) = diffSettings(
        oldSettings as HiddenDialogsSettings,
        newSettings as HiddenDialogsSettings,
        stateLazy as Lazy<HiddenDialogsState?>?,
        shouldUpdateUI
    )

    /**
     * newItems holds keys that are new or whose value changed, removedItemsKeys holds keys missing
     * from the new map; e.g. old {1:a, 2:b} and new {2:b, 3:c} give newItems {3:c} and removed
     * {1}. Nothing is written, muted or synced when both are empty.
     */
    fun diffSettings(
        oldSettings: HiddenDialogsSettings,
        newSettings: HiddenDialogsSettings,
        featureSyncState: Lazy<HiddenDialogsState?>?,
        shouldUpdateUI: BooleanWrapper
    ) {
        // The flag is written only when it differs, avoiding needless preference writes.
        if (oldSettings.isCollapsed != newSettings.isCollapsed) {
            preferences.edit().putBoolean(PreferenceKeys.isCollapsed, newSettings.isCollapsed).apply()
        }

        val additionalOldHiddenDialogs = oldSettings.hiddenDialogs
        val additionalNewHiddenDialogs = newSettings.hiddenDialogs

        val newItems = additionalNewHiddenDialogs.filter {
            !additionalOldHiddenDialogs.containsKey(it.key) ||
                    additionalOldHiddenDialogs[it.key] != it.value
        }

        val removedItemsKeys = additionalOldHiddenDialogs.filterNot {
            additionalNewHiddenDialogs.containsKey(it.key)
        }.keys

        if (newItems.isNotEmpty() || removedItemsKeys.isNotEmpty()) {
            // userId is copied to a local so the background block uses the account's id as it was
            // at diff time.
            val userId = userId
            // Removed rows are deleted before the new or changed rows are inserted or replaced,
            // both in the same background block.
            runOnBackground {
                dao.deleteUserDataByPrimaryKeys(
                    SimpleSQLiteQuery(
                        "DELETE FROM ${dao.getTableName()} WHERE userId = $userId AND ${dao.getSubPrimaryKey()} IN (${
                            removedItemsKeys.map { key -> "$key" }.joinByComma()
                        })"
                    )
                )

                dao.insertOrReplace(
                    newItems.values.map { it.mapToDb(userId) }
                )
            }
            // Changed entries are handled here as well as added ones, so they are muted and
            // dropped from recents again.
            runOnUI {
                newItems.forEach {
                    mediaDataController.removePeer(it.key)
                    notificationsController.muteDialog(it.key, true)

                    recentDialogsManager(accountSlot).editSettings {
                        removeDialog(it.key)
                    }
                }
            }

            // Removed dialogs are reported to sync as null entries
            featureSyncState?.value?.hiddenDialogs = (
                    newItems + removedItemsKeys.associateWith { null }
                    ).mapValues { entry -> entry.value?.let { HiddenDialogState(it.dialogId) } }

            // Signals the caller that something changed and a UI refresh is needed; it is left
            // untouched when nothing changed.
            shouldUpdateUI.orAssign(true)
        }
    }

    override fun mapSettingsToFeatureSyncState(settings: ISettings) = mapSettingsToFeatureSyncState(settings as HiddenDialogsSettings)

    /**
     * Entries with a null value are skipped, and each key is rebuilt from the value's dialogId
     * rather than copied from the map key.
     */
    fun mapSettingsToFeatureSyncState(settings: HiddenDialogsSettings) = HiddenDialogsState(
        hiddenDialogs = settings.hiddenDialogs.mapNotNull { entry ->
            entry.value?.let { it.dialogId to HiddenDialogState(it.dialogId) }
        }.toMap()
    )

    override fun applyFromSync(oldSettings: ISettings, featureSyncState: IFeatureSyncState) = applyFromSync(oldSettings as HiddenDialogsSettings, featureSyncState as HiddenDialogsState)

    /**
     * A null map from sync leaves the settings untouched; otherwise the whole map is replaced, and
     * null entries are dropped, e.g. {5: state(5), 7: null} becomes {5: settings(5)}.
     */
    fun applyFromSync(oldSettings: HiddenDialogsSettings, featureSyncState: HiddenDialogsState) =
        featureSyncState.hiddenDialogs?.let { featureSyncHiddenDialogs ->
            oldSettings.copy(
                hiddenDialogs = featureSyncHiddenDialogs.mapNotNull { entry ->
                    entry.value?.let { it.dialogId to HiddenDialogSettings(it.dialogId) }
                }.toMap()
            )
        } ?: oldSettings

    override fun newFeatureSyncStateInstance() = HiddenDialogsState()

    override fun mergeWithSyncState(syncState: SyncState, featureSyncState: IFeatureSyncState) = mergeWithSyncState(syncState, featureSyncState as HiddenDialogsState)

    /**
     * Stores this feature's state in the shared sync state object in place of any previous value.
     */
    fun mergeWithSyncState(syncState: SyncState, featureSyncState: HiddenDialogsState) {
        syncState.hiddenDialogsState = featureSyncState
    }

    /**
     * Deletes only this account's rows, matched by userId.
     */
    override fun clearDatabase() {
        val dao = dao
        val userId = userId

        dao.clearUserData(
            SimpleSQLiteQuery(
                "DELETE FROM ${dao.getTableName()} WHERE userId = $userId"
            )
        )
    }

    /**
     * Unread counters are reset on the Telegram database thread first. The folder checks, archive
     * creation, sorting and reload notifications then run on the UI thread, after that reset.
     */
    override fun updateUI() {
        runOnTelegramDatabaseThread {
            messagesStorage.resetAllUnreadCounters(false)
            runOnUI {
                messagesStorage.checkIfFolderEmpty(DialogsFolder.HIDDEN.id)
                messagesStorage.checkIfFolderEmpty(DialogsFolder.ARCHIVE.id)
                messagesController.ensureFolderDialogExists(DialogsFolder.ARCHIVE.id, null)
                messagesController.sortDialogs(null)
                notificationCenter.postNotifications(NotificationCenter.dialogsNeedReload, NotificationCenter.recentDialogsDidLoad)
            }
        }
    }

    object PreferenceKeys {
        /**
         * The prefixed key is computed once on first use and reused by reads, writes and
         * getPreferenceKeys.
         */
        val isCollapsed by lazy {
            "hiddenChatsHidden".withForkPrefix()
        }
    }

}
