/*
 * Keeps one account's recent dialogs bar settings: four switches live in the preferences and the
 * dialog rows live in a database table, filtered by userId. readPreferences builds the settings
 * with an empty dialog map, and readDatabase then fills that map from the table. diffSettings
 * compares old and new settings, writes back each changed switch and mirrors it into the lazily
 * created sync state, then applies dialog changes to the table on a background thread.
 * mapSettingsToFeatureSyncState exports the switches and applyFromSync imports them, while the
 * dialogs themselves never pass through the sync state.
 */
package com.dalsaLix.fork.manager

import androidx.core.content.edit
import androidx.sqlite.db.SimpleSQLiteQuery
import com.dalsaLix.fork.enums.RecentDialogType
import com.dalsaLix.fork.enums.RecentDialogsBadgeType
import com.dalsaLix.fork.extensions.runOnBackground
import com.dalsaLix.fork.manager.base.BaseAccountSettingsManager
import com.dalsaLix.fork.manager.base.DatabaseReader
import com.dalsaLix.fork.manager.base.SettingsSynchronizer
import com.dalsaLix.fork.mapper.mapToDb
import com.dalsaLix.fork.mapper.mapToDomain
import com.dalsaLix.fork.model.settings.recent_dialogs.RecentDialogTypeSettings
import com.dalsaLix.fork.model.settings.recent_dialogs.RecentDialogsBadgeTypeSettings
import com.dalsaLix.fork.model.settings.recent_dialogs.RecentDialogsSettings
import com.dalsaLix.fork.utils.BooleanWrapper
import com.dalsaLix.storage.data.locale.db.dao.main.RecentDialogsDao
import com.dalsaLix.storage.data.utils.extentions.equalsIgnoreCase
import com.dalsaLix.storage.domain.model.sync.SyncState
import com.dalsaLix.storage.domain.model.sync.recent_dialogs.RecentDialogBadgeState
import com.dalsaLix.storage.domain.model.sync.recent_dialogs.RecentDialogTypeState
import com.dalsaLix.storage.domain.model.sync.recent_dialogs.RecentDialogsState
import com.dalsaLix.utils.extentions.common.withForkPrefix
import org.koin.core.component.inject
import org.telegram.messenger.NotificationCenter

/**
 * The recent dialogs bar: its switches in the preferences, the dialogs themselves in the table.
 * The dialogs are local to the device; only the switches are synced.
 */
class RecentDialogsManager(accountSlot: Int) :
    BaseAccountSettingsManager<RecentDialogsSettings, RecentDialogsState>(accountSlot),
    DatabaseReader<RecentDialogsSettings>, SettingsSynchronizer<RecentDialogsSettings, RecentDialogsState> {

    override val managerName: String = "recentDialogs"

    /**
     * Resolved through Koin on first access, not at construction.
     */
    private val dao: RecentDialogsDao by inject()

    override fun getPreferenceKeys(): List<String> = listOf(
        PreferenceKeys.isSettingsEnabled,
        PreferenceKeys.shouldSaveArchivedDialogs,
        PreferenceKeys.enabledDialogTypes,
        PreferenceKeys.enabledBadges,
    )

    override fun onReload() = Unit

    override fun updateUI() {
        // Every UI refresh from this manager is this one notification; listeners reload from it.
        notificationCenter.postNotificationName(NotificationCenter.recentDialogsDidLoad)
    }

    /** Without stored sets every dialog type and badge is on. The dialogs come from readDatabase. */
    override fun readPreferences(): RecentDialogsSettings {
        // A missing set enables every type, but a stored empty set enables none, because only
        // enabled names are ever written. Stored names are matched ignoring case, and unknown
        // names are dropped.
        val types = preferences.getStringSet(PreferenceKeys.enabledDialogTypes, null)?.let { parse(it, RecentDialogType.entries) }
            ?: RecentDialogType.entries.toSet()
        val badges = preferences.getStringSet(PreferenceKeys.enabledBadges, null)?.let { parse(it, RecentDialogsBadgeType.entries) }
            ?: RecentDialogsBadgeType.entries.toSet()
        // dialogTypes and badges always hold a key for every enum entry, with the flag taken from
        // membership in the parsed set.
        return RecentDialogsSettings(
            isSettingsEnabled = preferences.getBoolean(PreferenceKeys.isSettingsEnabled, true),
            shouldSaveArchivedDialogs = preferences.getBoolean(PreferenceKeys.shouldSaveArchivedDialogs, false),
            dialogTypes = RecentDialogType.entries.associateWith { RecentDialogTypeSettings(it, it in types) },
            badges = RecentDialogsBadgeType.entries.associateWith { RecentDialogsBadgeTypeSettings(it, it in badges) },
            recentDialogs = emptyMap(),
        )
    }

    /**
     * Takes the first entry whose name equals the string ignoring case; names that match no entry
     * vanish, and duplicates collapse in the set.
     */
    private fun <E : Enum<E>> parse(names: Collection<String>, entries: List<E>): Set<E> =
        names.mapNotNull { name -> entries.firstOrNull { it.name.equalsIgnoreCase(name) } }.toSet()

    override fun readDatabase(settings: RecentDialogsSettings): RecentDialogsSettings {
        // The table name comes from the dao and is spliced into the text, while userId is bound as
        // a parameter. With associate, a later row with the same dialogId replaces an earlier one.
        val rows = dao.getUserData(SimpleSQLiteQuery("SELECT * FROM ${dao.getTableName()} WHERE userId = ?", arrayOf(userId)))
        return settings.copy(recentDialogs = rows.associate { it.dialogId to it.mapToDomain() })
    }

    override fun clearDatabase() {
        // Removes only this account's rows; other accounts in the same table are untouched.
        dao.clearUserData(SimpleSQLiteQuery("DELETE FROM ${dao.getTableName()} WHERE userId = ?", arrayOf(userId)))
    }

    override fun diffSettings(
        oldSettings: RecentDialogsSettings,
        newSettings: RecentDialogsSettings,
        stateLazy: Lazy<RecentDialogsState?>?,
        shouldUpdateUI: BooleanWrapper,
    ) {
        // Each switch block writes only its own key. It touches the sync state only if a Lazy was
        // passed and its value is non-null; reading value creates that state.
        if (oldSettings.isSettingsEnabled != newSettings.isSettingsEnabled) {
            preferences.edit { putBoolean(PreferenceKeys.isSettingsEnabled, newSettings.isSettingsEnabled) }
            stateLazy?.value?.isSettingsEnabled = newSettings.isSettingsEnabled
            shouldUpdateUI.orAssign(true)
        }
        if (oldSettings.shouldSaveArchivedDialogs != newSettings.shouldSaveArchivedDialogs) {
            preferences.edit { putBoolean(PreferenceKeys.shouldSaveArchivedDialogs, newSettings.shouldSaveArchivedDialogs) }
            stateLazy?.value?.shouldSaveArchivedDialogs = newSettings.shouldSaveArchivedDialogs
            shouldUpdateUI.orAssign(true)
        }
        // Map equality compares contents, so any flag change rewrites the whole set of enabled
        // names.
        if (oldSettings.dialogTypes != newSettings.dialogTypes) {
            preferences.edit {
                putStringSet(PreferenceKeys.enabledDialogTypes, newSettings.dialogTypes.values.filter { it.isEnabled }.map { it.dialogType.name }.toSet())
            }
            stateLazy?.value?.dialogTypes = mapDialogTypes(newSettings)
            shouldUpdateUI.orAssign(true)
        }
        if (oldSettings.badges != newSettings.badges) {
            preferences.edit {
                putStringSet(PreferenceKeys.enabledBadges, newSettings.badges.values.filter { it.isEnabled }.map { it.badgeType.name }.toSet())
            }
            stateLazy?.value?.badges = mapBadges(newSettings)
            shouldUpdateUI.orAssign(true)
        }

        // Example: old {1:a, 2:b} and new {2:b2, 3:c} give changed {2:b2, 3:c} and removed {1}; an
        // unchanged entry 2:b would not be rewritten.
        val old = oldSettings.recentDialogs
        val new = newSettings.recentDialogs
        val changed = new.filter { old[it.key] != it.value }
        val removed = old.keys - new.keys
        if (changed.isEmpty() && removed.isEmpty()) return

        // Captured in a local so the background block uses the id current at the time of this
        // call.
        val userId = userId
        // The delete runs before the insert within the same block. The UI flag is set at once,
        // without waiting for the write to finish.
        runOnBackground {
            if (removed.isNotEmpty()) {
                dao.deleteUserDataByPrimaryKeys(
                    SimpleSQLiteQuery(
                        "DELETE FROM ${dao.getTableName()} WHERE userId = ? AND ${dao.getSubPrimaryKey()} IN (${removed.joinToString { "?" }})",
                        arrayOf<Any>(userId, *removed.toTypedArray()),
                    )
                )
            }
            dao.insertOrReplace(changed.values.map { it.mapToDb(userId) })
        }
        shouldUpdateUI.orAssign(true)
    }

    /**
     * Keyed by the enum name, which is also the name stored in the preferences.
     */
    private fun mapDialogTypes(settings: RecentDialogsSettings) =
        settings.dialogTypes.entries.associate { (type, value) -> type.name to RecentDialogTypeState(type.name, value.isEnabled) }

    private fun mapBadges(settings: RecentDialogsSettings) =
        settings.badges.entries.associate { (type, value) -> type.name to RecentDialogBadgeState(type.name, value.isEnabled) }

    override fun newFeatureSyncStateInstance() = RecentDialogsState()

    override fun mergeWithSyncState(syncState: SyncState, featureSyncState: RecentDialogsState) {
        // Replaces the account's whole recent dialogs state in the shared sync object.
        syncState.recentDialogsState = featureSyncState
    }

    override fun mapSettingsToFeatureSyncState(settings: RecentDialogsSettings) = RecentDialogsState(
        isSettingsEnabled = settings.isSettingsEnabled,
        shouldSaveArchivedDialogs = settings.shouldSaveArchivedDialogs,
        dialogTypes = mapDialogTypes(settings),
        badges = mapBadges(settings),
    )

    /** A null field keeps the local value; unknown type names are skipped. */
    override fun applyFromSync(oldSettings: RecentDialogsSettings, featureSyncState: RecentDialogsState) = oldSettings
        .copy(
            isSettingsEnabled = featureSyncState.isSettingsEnabled ?: oldSettings.isSettingsEnabled,
            shouldSaveArchivedDialogs = featureSyncState.shouldSaveArchivedDialogs ?: oldSettings.shouldSaveArchivedDialogs,
        )
        .mergeDialogTypes(
            featureSyncState.dialogTypes.orEmpty().values.mapNotNull { state ->
                state ?: return@mapNotNull null
                // The map key of the incoming entry is ignored; only the name inside the state
                // picks the enum entry, ignoring case.
                RecentDialogType.entries.firstOrNull { it.name.equalsIgnoreCase(state.dialogType) }
                    ?.let { it to RecentDialogTypeSettings(it, state.isEnabled) }
            }.toMap()
        )
        .mergeBadges(
            featureSyncState.badges.orEmpty().values.mapNotNull { state ->
                state ?: return@mapNotNull null
                RecentDialogsBadgeType.entries.firstOrNull { it.name.equalsIgnoreCase(state.badgeType) }
                    ?.let { it to RecentDialogsBadgeTypeSettings(it, state.isEnabled) }
            }.toMap()
        )

    object PreferenceKeys {
        // Each key is computed on first use and then reused.
        val isSettingsEnabled by lazy { "recentDialogsEnabled".withForkPrefix() }
        val shouldSaveArchivedDialogs by lazy { "recentDialogsSaveArchived".withForkPrefix() }
        val enabledDialogTypes by lazy { "recentDialogsDialogTypes".withForkPrefix() }
        val enabledBadges by lazy { "recentDialogsBadges".withForkPrefix() }
    }
}
