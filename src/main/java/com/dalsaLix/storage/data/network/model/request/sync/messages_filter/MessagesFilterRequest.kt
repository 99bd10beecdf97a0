/*
 * Serializable request body for one message filter: its title, filter words, excluded peers and
 * categories, and enabled flag.
 */
package com.dalsaLix.storage.data.network.model.request.sync.messages_filter

import kotlinx.serialization.Serializable

@Serializable
class MessagesFilterRequest(
    private val id: String,
    private val title: String,
    private val filterWords: Set<String>,
    private val excludedPeerIds: List<Long>,
    private val excludedCategoryIds: List<String>,
    private val isEnabled: Boolean
)
