package com.dalsaLix.storage.domain.model.sync.music

/** One playlist in the synced state: its dialog and its messages by id (a null one is removed). */
class MusicPlaylistState(
    val dialogId: Long,
    val messages: Map<Int, MusicPlaylistMessageState?>,
)
