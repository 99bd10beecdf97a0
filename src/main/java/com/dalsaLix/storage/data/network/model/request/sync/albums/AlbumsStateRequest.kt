package com.dalsaLix.storage.data.network.model.request.sync.albums

import kotlinx.serialization.Serializable

/**
 * The albums sent to the server, by unsigned channel id; a null value is an album removed.
 */
@Serializable
class AlbumsStateRequest(
    val albums: Map<Long, Long?>? = null,
)
