/*
 * Wraps the optional news item returned by the server.
 */
package com.dalsaLix.storage.data.network.model.response.news

import kotlinx.serialization.Serializable

/**
 * news is null when its key is missing or null.
 */
@Serializable
data class NewsResponse(
    val news: NewsItemResponse? = null,
)
