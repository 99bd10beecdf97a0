/*
 * Serializable response for one formatting item: its type string, enabled flag and integer order.
 */
package com.dalsaLix.storage.data.network.model.response.sync.text_formatting

import kotlinx.serialization.Serializable

@Serializable
class FormattingItemStateResponse(
    val itemType: String,
    val isEnabled: Boolean,
    val order: Int
)
