/*
 * Holds synced playlist states keyed by Long; invalid only while the map itself is null.
 */
package com.dalsaLix.storage.domain.model.sync.music

import com.dalsaLix.storage.domain.model.sync.base.IFeatureSyncState

class MusicState(
    var playlists: Map<Long, MusicPlaylistState?>? = null
) : IFeatureSyncState {

    override fun isNotValidState(): Boolean {
        return playlists == null
    }
}
