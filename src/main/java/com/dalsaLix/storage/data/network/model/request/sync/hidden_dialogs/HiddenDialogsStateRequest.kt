/*
 * Serializable map of Long keys to nullable peer id requests; when the field is absent, the whole
 * map decodes as null.
 */
package com.dalsaLix.storage.data.network.model.request.sync.hidden_dialogs

import com.dalsaLix.storage.data.network.model.request.sync.common.PeerIdRequest
import kotlinx.serialization.Serializable

@Serializable
data class HiddenDialogsStateRequest(
    val hiddenDialogs: Map<Long, PeerIdRequest?>? = null,
)
