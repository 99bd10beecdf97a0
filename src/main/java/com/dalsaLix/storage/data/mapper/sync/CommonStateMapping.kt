package com.dalsaLix.storage.data.mapper.sync

import com.dalsaLix.storage.data.network.model.request.sync.common.FloatingActionButtonStateRequest
import com.dalsaLix.storage.data.network.model.request.sync.common.PeerIdRequest
import com.dalsaLix.storage.data.network.model.response.sync.common.FloatingActionButtonStateResponse
import com.dalsaLix.storage.data.network.model.response.sync.common.PeerIdResponse
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.model.sync.common.FloatingActionButtonState

/** A user is a positive dialog id, a group or channel a negative one; 0 when no id is set. */
fun PeerIdResponse.mapToDomain(): Long =
    userId?.toLongOrNull()
        ?: groupId?.toLongOrNull()?.let { -it }
        ?: channelId?.toLongOrNull()?.let { -it }
        ?: 0L

/** The dialog id as the peer the backend expects, resolved by the messenger (user, group or channel). */
fun Long.mapToApiPeerId(telegramGateway: TelegramGateway): PeerIdRequest? = telegramGateway.mapToApiPeerId(this)

fun FloatingActionButtonStateResponse.mapToDomain() = FloatingActionButtonState(buttonType, isEnabled)

fun FloatingActionButtonState.mapToApi() = FloatingActionButtonStateRequest(buttonType, isEnabled)
