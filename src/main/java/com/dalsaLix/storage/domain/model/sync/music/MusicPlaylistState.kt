package com.dalsaLix.storage.domain.model.sync.music

/** A synced playlist: the dialog it plays from and its messages, by message id. */
data class MusicPlaylistState(
    val dialogId: Long,
    val messages: Map<Int, MusicPlaylistMessageState>,
)

data class MusicPlaylistMessageState(val messageId: Int)
