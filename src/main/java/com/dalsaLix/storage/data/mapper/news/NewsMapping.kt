/*
 * Turns the news response into domain news and its buttons. A null news payload stays null, and a
 * missing button url becomes an empty string. When no primaryButton object is sent, the primary
 * button falls back to the item's flat button and url fields.
 */
package com.dalsaLix.storage.data.mapper.news

import com.dalsaLix.storage.data.network.model.response.news.NewsButtonResponse
import com.dalsaLix.storage.data.network.model.response.news.NewsItemResponse
import com.dalsaLix.storage.data.network.model.response.news.NewsResponse
import com.dalsaLix.storage.domain.model.news.News
import com.dalsaLix.storage.domain.model.news.NewsButton
import com.dalsaLix.storage.domain.model.news.NewsItem

internal fun NewsResponse.toDomain() = News(
    news = news?.toDomain()
)

internal fun NewsItemResponse.toDomain(): NewsItem {
    return NewsItem(
        id = id,
        date = date,
        post = post,
        primaryButton = primaryButton?.toDomain() ?: legacyPrimaryButton(),
        secondaryButton = secondaryButton?.toDomain(),
    )
}

private fun NewsButtonResponse.toDomain(): NewsButton {
    return NewsButton(
        text = text,
        url = url.orEmpty(),
    )
}

private fun NewsItemResponse.legacyPrimaryButton(): NewsButton? {
    // Null or empty button text means no legacy button, even when a url is present.
    return if (button.isNullOrEmpty()) {
        null
    } else {
        NewsButton(
            text = button,
            url = url.orEmpty(),
        )
    }
}
