package com.dalsaLix.storage.data.network.model.request.sync.music

import kotlinx.serialization.Serializable

/** The music playlists by dialog id; a null playlist is one removed. */
@Serializable
data class MusicStateRequest(
    val playlists: Map<Long, MusicPlaylistStateRequest?>? = null,
)

@Serializable
data class MusicPlaylistStateRequest(
    val dialogId: Long,
    val messages: Map<Int, MusicPlaylistMessageStateRequest?>,
)

@Serializable
data class MusicPlaylistMessageStateRequest(val messageId: Int)
