/*
 * Serializable request body for a single formatting item, carrying its type string, enabled flag
 * and integer order.
 */
package com.dalsaLix.storage.data.network.model.request.sync.text_formatting

import kotlinx.serialization.Serializable

@Serializable
class FormattingItemStateRequest(
    private val itemType: String,
    private val isEnabled: Boolean,
    private val order: Int,
)
