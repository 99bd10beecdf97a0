/*
 * Holds album states keyed by Long id, and is invalid only while the map itself is null.
 */
package com.dalsaLix.storage.domain.model.sync.albums

import com.dalsaLix.storage.domain.model.sync.base.IFeatureSyncState

class AlbumsState(
    var albums: Map<Long, AlbumState?>? = null,
) : IFeatureSyncState {

    override fun isNotValidState(): Boolean {
        return albums == null
    }
}
