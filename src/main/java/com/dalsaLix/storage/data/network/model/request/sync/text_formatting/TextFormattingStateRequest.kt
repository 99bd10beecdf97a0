/*
 * Serializable request holding an optional panel type and a map from string keys to nullable item
 * states, both defaulting to null.
 */
package com.dalsaLix.storage.data.network.model.request.sync.text_formatting

import kotlinx.serialization.Serializable

@Serializable
class TextFormattingStateRequest(
    private val panelType: String? = null,
    private val items: Map<String, FormattingItemStateRequest?>? = null,
)
