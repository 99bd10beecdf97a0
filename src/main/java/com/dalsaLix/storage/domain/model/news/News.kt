/*
 * Wraps an optional NewsItem, so a null value means no news.
 */
package com.dalsaLix.storage.domain.model.news

data class News(val news: NewsItem?)
