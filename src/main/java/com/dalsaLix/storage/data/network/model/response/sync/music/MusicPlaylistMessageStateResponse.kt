/*
 * Kotlinx-serializable holder of one Int messageId, used as a playlist's map value.
 */
package com.dalsaLix.storage.data.network.model.response.sync.music

import kotlinx.serialization.Serializable

@Serializable
class MusicPlaylistMessageStateResponse(
    val messageId: Int
)
