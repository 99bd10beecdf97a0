package com.dalsaLix.storage.data.network.model.response.news

import kotlinx.serialization.Serializable

/** button and url are the older form of the primary button. */
@Serializable
data class NewsItemResponse(
    val id: Long,
    val date: Long,
    val post: String,
    val primaryButton: NewsButtonResponse? = null,
    val secondaryButton: NewsButtonResponse? = null,
    val button: String? = null,
    val url: String? = null,
)
