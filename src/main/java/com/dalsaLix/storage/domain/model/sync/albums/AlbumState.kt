package com.dalsaLix.storage.domain.model.sync.albums

/** One album in the synced state: the dialog it is kept for. */
class AlbumState(
    val dialogId: Long,
)
