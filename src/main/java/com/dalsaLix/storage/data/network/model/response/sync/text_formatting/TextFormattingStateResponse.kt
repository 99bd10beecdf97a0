/*
 * Serializable sync response pairing a panel type with formatting item states keyed by string.
 */
package com.dalsaLix.storage.data.network.model.response.sync.text_formatting

import kotlinx.serialization.Serializable

/**
 * Both fields default to null, so decoding accepts input that omits either one.
 */
@Serializable
class TextFormattingStateResponse(
    val panelType: String? = null,
    val items: Map<String, FormattingItemStateResponse>? = null,
)
