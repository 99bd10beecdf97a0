/*
 * Decodes synced hidden dialogs as a map from Long keys to peer ids; a missing field decodes as
 * null.
 */
package com.dalsaLix.storage.data.network.model.response.sync.hidden_dialogs

import com.dalsaLix.storage.data.network.model.response.sync.common.PeerIdResponse
import kotlinx.serialization.Serializable

@Serializable
class HiddenDialogsStateResponse(
    val hiddenDialogs: Map<Long, PeerIdResponse>? = null,
)
