/*
 * Carries one news post, where either button may be absent.
 */
package com.dalsaLix.storage.domain.model.news

data class NewsItem(
    val id: Long,
    val date: Long,
    val post: String,
    val primaryButton: NewsButton?,
    val secondaryButton: NewsButton?
)
