/*
 * Converts synced album state by sign. Keys and dialog ids are negated when read from the
 * response, and sent to the API as absolute values.
 */
package com.dalsaLix.storage.data.mapper.sync

import com.dalsaLix.storage.data.network.model.request.sync.albums.AlbumsStateRequest
import com.dalsaLix.storage.data.network.model.response.sync.albums.AlbumsStateResponse
import com.dalsaLix.storage.domain.model.sync.albums.AlbumState
import com.dalsaLix.storage.domain.model.sync.albums.AlbumsState
import kotlin.math.abs

/**
 * A response key of 5 with value 7 becomes key -5 holding AlbumState(-7). A null albums map stays
 * null.
 */
fun AlbumsStateResponse.mapToDomain() = AlbumsState(
    albums = albums?.mapKeys {
        -it.key
    }?.mapValues {
        AlbumState(-it.value)
    }
)

fun AlbumsState.mapToApi() = AlbumsStateRequest(
    albums = albums?.mapKeys {
        abs(it.key)
    }?.mapValues {
        // A null album state is sent as a null dialog id.
        it.value?.dialogId?.let { dialogId -> abs(dialogId) }
    }
)
