/*
 * Sync entry recording whether one suggested filter, identified by its type string, is enabled.
 */
package com.dalsaLix.storage.data.network.model.request.sync.messages_filter

import kotlinx.serialization.Serializable

@Serializable
class SuggestedMessagesFilterRequest(
    private val type: String,
    private val isEnabled: Boolean
)
