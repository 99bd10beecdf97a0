package com.dalsaLix.storage.data.network.model.response.sync.albums

import kotlinx.serialization.Serializable

/**
 * The albums by id as the server sends them: each key is the channel id without its sign, and each
 * value the channel id of the dialog the album is kept for. A null map means the feature is unset.
 */
@Serializable
class AlbumsStateResponse(
    val albums: Map<Long, Long>? = null,
)
