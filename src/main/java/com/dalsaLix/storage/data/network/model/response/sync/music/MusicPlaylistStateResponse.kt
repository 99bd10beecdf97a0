/*
 * Kotlinx-serializable playlist state that pairs a dialogId with message states keyed by Int.
 */
package com.dalsaLix.storage.data.network.model.response.sync.music

import kotlinx.serialization.Serializable

@Serializable
class MusicPlaylistStateResponse(
    val dialogId: Long,
    val messages: Map<Int, MusicPlaylistMessageStateResponse>
)
