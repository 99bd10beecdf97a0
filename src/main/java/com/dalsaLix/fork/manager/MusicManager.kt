/*
 * Keeps one account's music settings (the last selected music tab and a map of playlists keyed by
 * dialog id) in step with SharedPreferences, the playlists table behind PlaylistsDao, and the sync
 * state. readPreferences builds the tab with no playlists, and readDatabase then fills in this
 * user's playlists. diffSettings compares old and new settings: it writes the tab preference,
 * deletes and inserts changed playlist rows on a background thread, records the changes on the
 * sync state and flags a UI refresh. applyFromSync and mapSettingsToFeatureSyncState convert
 * between playlist settings and playlist sync states in each direction.
 */
package com.dalsaLix.fork.manager

import androidx.sqlite.db.SimpleSQLiteQuery
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.runOnBackground
import com.dalsaLix.fork.manager.base.BaseAccountSettingsManager
import com.dalsaLix.fork.manager.base.DatabaseReader
import com.dalsaLix.fork.manager.base.SettingsSynchronizer
import com.dalsaLix.fork.mapper.mapToDb
import com.dalsaLix.fork.mapper.mapToDomain
import com.dalsaLix.fork.model.settings.music.MusicPlaylistMessageSettings
import com.dalsaLix.fork.model.settings.music.MusicPlaylistSettings
import com.dalsaLix.fork.model.settings.music.MusicSettings
import com.dalsaLix.fork.utils.BooleanWrapper
import com.dalsaLix.fork.utils.orAssign
import com.dalsaLix.storage.data.locale.db.dao.main.PlaylistsDao
import com.dalsaLix.storage.data.utils.extentions.equalsIgnoreCase
import com.dalsaLix.storage.data.utils.extentions.joinByComma
import com.dalsaLix.storage.domain.model.sync.SyncState
import com.dalsaLix.storage.domain.model.sync.music.MusicPlaylistMessageState
import com.dalsaLix.storage.domain.model.sync.music.MusicPlaylistState
import com.dalsaLix.storage.domain.model.sync.music.MusicState
import com.dalsaLix.ui.music.MusicTabType
import com.dalsaLix.utils.extentions.common.withForkPrefix
import org.koin.core.component.inject
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.BaseFragment

class MusicManager(accountId: Int) : BaseAccountSettingsManager<MusicSettings, MusicState>(accountId), DatabaseReader<MusicSettings>,
    SettingsSynchronizer<MusicSettings, MusicState> {
    override val managerName = "music"

    override fun readPreferences(): MusicSettings {
        // The stored tab name matches case-insensitively. An unknown or missing name falls back to
        // the default taken from the first enum constant.
        val lastTab = preferences.getString(PreferenceKeys.lastTab, null)?.let { tabName ->
            MusicTabType.values().find { it.name.equalsIgnoreCase(tabName) }
        } ?: MusicTabType.values().first().default

        // Playlists start empty here; readDatabase is the step that supplies them from the table.
        return MusicSettings(
            lastTab,
            emptyMap()
        )
    }

    override fun readDatabase(settings: MusicSettings): MusicSettings {
        // Loads every row of this user's playlists and keys it by dialogId; if two rows share a
        // dialogId, associate keeps the later one.
        val playlists = dao.getUserData(SimpleSQLiteQuery("SELECT * FROM ${dao.getTableName()} WHERE userId = $userId"))
            .associate { playlist -> playlist.dialogId to playlist.mapToDomain() }
        return settings.copy(playlists = playlists)
    }

    override fun diffSettings(
        oldSettings: MusicSettings,
        newSettings: MusicSettings,
        stateLazy: Lazy<MusicState?>?,
        shouldUpdateUI: BooleanWrapper
    ) {
        val oldLastTab = oldSettings.lastTab
        val newLastTab = newSettings.lastTab
        // The preference is written only when the tab actually changed, and a null new tab throws
        // instead of removing the key.
        if (oldLastTab != newLastTab) {
            val key = PreferenceKeys.lastTab
            val editor = preferences.edit()
            if (newLastTab == null) {
                throw IllegalArgumentException(
                    "Unsupported value type for SharedPreferences key '$key': ${MusicTabType::class}. " +
                            "Only Boolean, Float, Int, Long, String and Enum types are supported."
                )
            }
            // Enums are stored by their name
            editor.putString(key, newLastTab.name)
            // apply() saves asynchronously, so the method does not wait for the write to finish.
            editor.apply()
        }

        val oldPlaylists = oldSettings.playlists
        val newPlaylists = newSettings.playlists
        // A playlist counts as updated when its dialog id is new or its value differs by equals.
        // For example, old {1:A, 2:B} and new {2:B2, 3:C} give updated {2:B2, 3:C} and removed
        // {1:null}.
        val updatedPlaylists = newPlaylists.filter { (chatId, settings) ->
            oldPlaylists.containsKey(chatId).not() || oldPlaylists[chatId] != settings
        }
        // Removed playlists are marked with null values
        val removedPlaylists = oldPlaylists.filterKeys { chatId ->
            newPlaylists.containsKey(chatId).not()
        }.mapValues { null }

        // The key sets do not overlap, because removed keys are absent from the new map, so the
        // plus operator drops no entry. In the example this yields {2:B2, 3:C, 1:null}.
        val changedPlaylists = updatedPlaylists + removedPlaylists

        if (changedPlaylists.isNotEmpty()) {
            // userId is read once here, so both background queries use the same value.
            val currentUserId = userId
            runOnBackground {
                // Deletes only this user's rows whose sub-key is among the removed dialog ids,
                // which are written into the SQL as plain numbers.
                dao.deleteUserDataByPrimaryKeys(
                    SimpleSQLiteQuery("DELETE FROM ${dao.getTableName()} WHERE userId = $currentUserId " +
                            "AND ${dao.getSubPrimaryKey()} IN (${removedPlaylists.keys.map { "$it" }.joinByComma()})")
                )
                val dbMusicPlaylists = updatedPlaylists.values.map { playlistSettings ->
                    playlistSettings.mapToDb(currentUserId)
                }
                // New and changed playlists go through the same insertOrReplace call.
                dao.insertOrReplace(dbMusicPlaylists)
            }

            // The state is built only if a lazy was passed and it yields a non-null state. It
            // receives only the changed playlists, removed ones stay null, and null message
            // entries are dropped.
            stateLazy?.value?.let { state ->
                state.playlists = changedPlaylists.mapValues { (_, settings) ->
                    settings?.let { musicPlaylistSettings ->
                        MusicPlaylistState(
                            musicPlaylistSettings.dialogId,
                            musicPlaylistSettings.messages.values.mapNotNull {
                                it?.let { settings ->
                                    settings.messageId to MusicPlaylistMessageState(settings.messageId)
                                }
                            }.toMap()
                        )
                    }
                }
            }
        }

        // Only playlist changes are reported to shouldUpdateUI; a tab change alone does not count.
        shouldUpdateUI.orAssign(changedPlaylists.isNotEmpty())
    }

    override fun clearDatabase() {
        // Clears only the current user's rows; the tab preference is left as it is.
        dao.clearUserData(SimpleSQLiteQuery("DELETE FROM ${dao.getTableName()} WHERE userId = $userId"))
    }

    override fun getPreferenceKeys() = listOf(PreferenceKeys.lastTab)

    override fun updateUI() {
        notificationCenter.postNotificationName(NotificationCenter.musicPlaylistsUpdated)
    }

    override fun newFeatureSyncStateInstance() = MusicState()

    override fun mergeWithSyncState(syncState: SyncState, featureSyncState: MusicState) {
        syncState.musicState = featureSyncState
    }

    /**
     * A null playlists map leaves the old settings unchanged. Otherwise the synced playlists
     * replace the whole map, keyed by each state's own dialogId, with null states and null
     * messages dropped. For example, {5:null, 7:(7, {10:m})} becomes {7:(7, {10})}.
     */
    override fun applyFromSync(oldSettings: MusicSettings, featureSyncState: MusicState): MusicSettings {
        return featureSyncState.playlists?.let { playlists ->
            oldSettings.copy(
                playlists = playlists.values.mapNotNull { playlistState ->
                    playlistState?.let { state ->
                        state.dialogId to MusicPlaylistSettings(state.dialogId, state.messages.values.mapNotNull {
                            it?.let { msgState ->
                                msgState.messageId to MusicPlaylistMessageSettings(msgState.messageId)
                            }
                        }.toMap())
                    }
                }.toMap()
            )
        } ?: oldSettings
    }

    /**
     * This is the reverse of applyFromSync and sends the full playlist map, not just changes. Null
     * playlists and null messages are skipped, and entries are keyed by the dialogId inside each
     * value.
     */
    override fun mapSettingsToFeatureSyncState(settings: MusicSettings): MusicState {
        return MusicState(settings.playlists.values.mapNotNull { playlistSettings ->
            playlistSettings?.let { musicPlaylistSettings ->
                musicPlaylistSettings.dialogId to MusicPlaylistState(
                    musicPlaylistSettings.dialogId,
                    musicPlaylistSettings.messages.values.mapNotNull {
                        it?.let { settings ->
                            settings.messageId to MusicPlaylistMessageState(settings.messageId)
                        }
                    }.toMap()
                )
            }
        }.toMap())
    }

    override fun onReload() {}

    fun showAddToPlaylistUndoView(fragment: BaseFragment?, addToPlaylist: Boolean) {
        // Nothing is shown when fragment is null. Adding picks the sound_on icon and the add text;
        // removing picks sound_off and the remove text.
        fragment?.bulletinFactory?.createSimpleBulletinWithIconSize(
            if (addToPlaylist) R.raw.sound_on else R.raw.sound_off,
            (if (addToPlaylist) R.string.undo_music_player_add_to_playlist else R.string.undo_music_player_remove_from_playlist)
                .forkString(),
            24
        )?.show()
    }

    object PreferenceKeys {
        /**
         * The prefixed key is built on first use, and it is the only key that getPreferenceKeys
         * returns.
         */
        val lastTab by lazy { "lastMusicTab".withForkPrefix() }
    }

    /**
     * The DAO is resolved through Koin on first access, so it is available inside every method
     * above that uses it.
     */
    private val dao by inject<PlaylistsDao>()
}
