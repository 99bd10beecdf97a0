/*
 * Holds music state as an immutable value: the last opened tab and, per dialog id, a playlist of
 * message ids. Each mutator builds a new copy from mutable copies of the maps, so callers must
 * keep the returned instance. Removing a dialog's last message drops that dialog's playlist entry
 * entirely.
 */
package com.dalsaLix.fork.model.settings.music

import com.dalsaLix.fork.extensions.toArrayList
import com.dalsaLix.fork.model.settings.base.ISettings
import com.dalsaLix.ui.music.MusicTabType

data class MusicSettings(val lastTab: MusicTabType, val playlists: Map<Long, MusicPlaylistSettings>) : ISettings {
    fun setLastTab(newValue: MusicTabType) = copy(lastTab = newValue)

    /**
     * An id that is already present keeps its place and duplicate ids collapse, so adding [5, 3]
     * and then [3, 7] gives the order 5, 3, 7, because toMutableMap and toMap keep insertion
     * order.
     */
    fun addToPlaylist(dialogId: Long, messageIds: List<Int>) = copy(
        playlists = playlists.toMutableMap().also {
            val playlistSettings = it[dialogId] ?: MusicPlaylistSettings(dialogId, emptyMap()).also { settings ->
                it[dialogId] = settings
            }
            it[dialogId] = playlistSettings.copy(
                messages = playlistSettings.messages.toMutableMap().also { messages ->
                    messages.putAll(messageIds.associateWith { id -> MusicPlaylistMessageSettings(id) })
                }
                    .toMap()
            )
        }.toMap()
    )

    @Suppress("IfThenToElvis")
    fun removeFromPlaylist(dialogId: Long, messageIds: List<Int>) = copy(
        playlists = playlists.toMutableMap().also { playlists ->
            val playlistSettings = playlists[dialogId]
            // An unknown dialog id leaves the playlists unchanged.
            if (playlistSettings != null) {
                val newPlaylist = playlistSettings.messages.toMutableMap()
                    .also { messages ->
                        messages.keys.removeAll(messageIds)
                    }.toMap()
                if (newPlaylist.isEmpty()) {
                    playlists.remove(dialogId)
                } else {
                    playlists[dialogId] = playlistSettings.copy(messages = newPlaylist)
                }
            }
        }.toMap()
    )

    fun isMessageInPlaylist(dialogId: Long, messageId: Int): Boolean {
        val playlistSettings = playlists[dialogId]
        return playlistSettings != null && messageId in playlistSettings.messages
    }

    /**
     * Returns the message ids in insertion order, or an empty list when the dialog has no
     * playlist.
     */
    fun getPlaylist(dialogId: Long): ArrayList<Int> {
        return playlists[dialogId]?.messages?.keys?.toList().orEmpty().toArrayList()
    }
}
