package com.dalsaLix.storage.domain.model.sync.albums

/** A synced album: the dialog it collects. */
data class AlbumState(val dialogId: Long)
