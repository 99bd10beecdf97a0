/*
 * Kotlinx-serializable root of the music state; playlists becomes null when the input omits it.
 */
package com.dalsaLix.storage.data.network.model.response.sync.music

import kotlinx.serialization.Serializable

@Serializable
class MusicStateResponse(
    val playlists: Map<Long, MusicPlaylistStateResponse>? = null
)
