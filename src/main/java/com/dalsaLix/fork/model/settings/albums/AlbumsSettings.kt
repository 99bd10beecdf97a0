/*
 * Stores album dialogs in a map keyed by dialog id. Every change returns a modified copy and
 * leaves the receiver unchanged.
 */
package com.dalsaLix.fork.model.settings.albums

import com.dalsaLix.fork.model.settings.base.ISettings

data class AlbumsSettings(
    val albums: Map<Long, AlbumSettings>,
) : ISettings {
    fun addAlbum(dialogId: Long): AlbumsSettings =
        copy(albums = albums.toMutableMap()
            .apply { put(dialogId, AlbumSettings(dialogId)) }
            .toMap())

    fun removeAlbum(dialogId: Long): AlbumsSettings =
        copy(albums = albums.toMutableMap()
            .apply { remove(dialogId) }
            .toMap())

    /**
     * Removes the album when it is present and adds it otherwise, so a second call restores the
     * original map.
     */
    fun toggleAlbum(dialogId: Long) = if (hasAlbum(dialogId)) removeAlbum(dialogId)
    else addAlbum(dialogId)

    fun hasAlbum(dialogId: Long): Boolean = albums.containsKey(dialogId)
}
