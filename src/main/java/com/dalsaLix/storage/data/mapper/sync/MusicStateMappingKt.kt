/*
 * Converts synced music playlists between response, domain and request models in three nested
 * levels. There is a keyed map of playlists, each playlist holds a dialog id and a keyed map of
 * messages, and each message holds only its id.
 */
package com.dalsaLix.storage.data.mapper.sync

import com.dalsaLix.storage.data.network.model.request.sync.music.MusicPlaylistMessageStateRequest
import com.dalsaLix.storage.data.network.model.request.sync.music.MusicPlaylistStateRequest
import com.dalsaLix.storage.data.network.model.request.sync.music.MusicStateRequest
import com.dalsaLix.storage.data.network.model.response.sync.music.MusicPlaylistMessageStateResponse
import com.dalsaLix.storage.data.network.model.response.sync.music.MusicPlaylistStateResponse
import com.dalsaLix.storage.data.network.model.response.sync.music.MusicStateResponse
import com.dalsaLix.storage.domain.model.sync.music.MusicPlaylistMessageState
import com.dalsaLix.storage.domain.model.sync.music.MusicPlaylistState
import com.dalsaLix.storage.domain.model.sync.music.MusicState

fun MusicStateResponse.mapToDomain(): MusicState {
    return MusicState(
        playlists = playlists?.map { (key, value) -> key to value.mapToDomain() }?.toMap(),
    )
}

fun MusicState.mapToApi(): MusicStateRequest {
    return MusicStateRequest(
        playlists = playlists?.map { (key, value) -> key to value?.mapToApi() }?.toMap(),
    )
}

fun MusicPlaylistStateResponse.mapToDomain(): MusicPlaylistState {
    return MusicPlaylistState(
        dialogId = dialogId,
        messages = messages.map { (key, value) -> key to value.mapToDomain() }.toMap(),
    )
}

fun MusicPlaylistState.mapToApi(): MusicPlaylistStateRequest {
    return MusicPlaylistStateRequest(
        dialogId = dialogId,
        messages = messages.map { (key, value) -> key to value?.mapToApi() }.toMap(),
    )
}

fun MusicPlaylistMessageStateResponse.mapToDomain(): MusicPlaylistMessageState {
    return MusicPlaylistMessageState(
        messageId = messageId,
    )
}

fun MusicPlaylistMessageState.mapToApi(): MusicPlaylistMessageStateRequest {
    return MusicPlaylistMessageStateRequest(
        messageId = messageId,
    )
}
