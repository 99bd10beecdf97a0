/*
 * Keeps the account's albums as rows of a database table filtered by user id, and mirrors them
 * into the sync state. Preferences hold nothing: readPreferences gives an empty map, and
 * readDatabase fills it from this user's rows. On a change, diffSettings writes only the added and
 * removed albums on the background queue and records them for sync. applyFromSync rebuilds the map
 * from a remote state.
 */
package com.dalsaLix.fork.manager

import androidx.sqlite.db.SimpleSQLiteQuery
import com.dalsaLix.fork.extensions.runOnBackground
import com.dalsaLix.fork.manager.base.BaseAccountSettingsManager
import com.dalsaLix.fork.manager.base.DatabaseReader
import com.dalsaLix.fork.manager.base.SettingsSynchronizer
import com.dalsaLix.fork.mapper.mapToDb
import com.dalsaLix.fork.mapper.mapToDomain
import com.dalsaLix.fork.model.settings.albums.AlbumSettings
import com.dalsaLix.fork.model.settings.albums.AlbumsSettings
import com.dalsaLix.fork.utils.BooleanWrapper
import com.dalsaLix.storage.data.locale.db.dao.main.AlbumsDao
import com.dalsaLix.storage.domain.model.sync.SyncState
import com.dalsaLix.storage.domain.model.sync.albums.AlbumState
import com.dalsaLix.storage.domain.model.sync.albums.AlbumsState
import org.koin.core.component.inject
import org.telegram.messenger.NotificationCenter

/**
 * The account's albums: channels kept as photo albums, one table row each.
 */
class AlbumsManager(accountSlot: Int) : BaseAccountSettingsManager<AlbumsSettings, AlbumsState>(accountSlot),
    DatabaseReader<AlbumsSettings>, SettingsSynchronizer<AlbumsSettings, AlbumsState> {

    override val managerName: String = "albums"

    private val dao: AlbumsDao by inject()

    /**
     * Empty because nothing of this manager is kept in preferences.
     */
    override fun getPreferenceKeys(): List<String> = emptyList()

    override fun onReload() = Unit

    override fun updateUI() {
        // Any album change asks the chat lists to reload.
        notificationCenter.postNotificationName(NotificationCenter.dialogsNeedReload)
    }

    /** The albums come from the table in readDatabase. */
    override fun readPreferences() = AlbumsSettings(albums = emptyMap())

    override fun readDatabase(settings: AlbumsSettings): AlbumsSettings {
        // userId is a bound parameter, so only this user's rows come back.
        val rows = dao.getUserData(SimpleSQLiteQuery("SELECT * FROM ${dao.getTableName()} WHERE userId = ?", arrayOf(userId)))
        // Keyed by dialogId. If two rows share one, the later row wins.
        return settings.copy(albums = rows.associate { it.dialogId to it.mapToDomain() })
    }

    override fun clearDatabase() {
        // Deletes every row of this user and no one else's.
        dao.clearUserData(SimpleSQLiteQuery("DELETE FROM ${dao.getTableName()} WHERE userId = ?", arrayOf(userId)))
    }

    override fun diffSettings(
        oldSettings: AlbumsSettings,
        newSettings: AlbumsSettings,
        stateLazy: Lazy<AlbumsState?>?,
        shouldUpdateUI: BooleanWrapper,
    ) {
        // Only keys are compared. An album in both maps with changed settings is neither added nor
        // removed, so it is not written. For old {1, 2} and new {2, 3}, added is {3} and removed
        // is {1}.
        val added = newSettings.albums.filterKeys { it !in oldSettings.albums }
        val removed = oldSettings.albums.keys - newSettings.albums.keys
        // With nothing added or removed there is no write, no sync entry and no UI update.
        if (added.isEmpty() && removed.isEmpty()) return

        // Read into a local first, so the background write uses the user id current at this call.
        val userId = userId
        runOnBackground {
            if (removed.isNotEmpty()) {
                // One placeholder per removed key, bound after userId. Removed {1, 5} gives IN (?,
                // ?) with the arguments userId, 1, 5.
                dao.deleteUserDataByPrimaryKeys(
                    SimpleSQLiteQuery(
                        "DELETE FROM ${dao.getTableName()} WHERE userId = ? AND ${dao.getSubPrimaryKey()} IN (${removed.joinToString { "?" }})",
                        arrayOf<Any>(userId, *removed.toTypedArray()),
                    )
                )
            }
            // Runs even when added is empty, with an empty list. Because it inserts or replaces,
            // re-adding an existing album overwrites its row.
            dao.insertOrReplace(added.values.map { it.mapToDb(userId) })
        }
        // Removed albums go to sync as null entries.
        stateLazy?.value?.albums = added.mapValues { AlbumState(it.key) } + removed.associateWith { null }
        // Any add or remove asks for a UI update.
        shouldUpdateUI.orAssign(true)
    }

    /**
     * An empty state, filled later by diffSettings.
     */
    override fun newFeatureSyncStateInstance() = AlbumsState()

    override fun mergeWithSyncState(syncState: SyncState, featureSyncState: AlbumsState) {
        // Puts the albums part into the shared sync state.
        syncState.albumsState = featureSyncState
    }

    /**
     * Every current album goes out, keyed by dialog id, each as an AlbumState of that id.
     */
    override fun mapSettingsToFeatureSyncState(settings: AlbumsSettings) =
        AlbumsState(albums = settings.albums.mapValues { AlbumState(it.key) })

    /** The remote map replaces the local one; null entries are dropped. */
    override fun applyFromSync(oldSettings: AlbumsSettings, featureSyncState: AlbumsState): AlbumsSettings =
        featureSyncState.albums?.let { albums ->
            oldSettings.copy(albums = albums.mapNotNull { (_, state) -> state?.let { it.dialogId to AlbumSettings(it.dialogId) } }.toMap())
        } ?: oldSettings
}
