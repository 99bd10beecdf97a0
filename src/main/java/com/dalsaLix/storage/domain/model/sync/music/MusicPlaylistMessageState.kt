package com.dalsaLix.storage.domain.model.sync.music

/** One track of a synced playlist. */
class MusicPlaylistMessageState(
    val messageId: Int,
)
