/*
 * Describes one button of a news item: its label and an optional link.
 */
package com.dalsaLix.storage.data.network.model.response.news

import kotlinx.serialization.Serializable

/**
 * Used as both primaryButton and secondaryButton of NewsItemResponse.
 */
@Serializable
data class NewsButtonResponse(
    val text: String,
    val url: String? = null,
)
