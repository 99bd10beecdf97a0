/*
 * A news button's label text paired with a URL.
 */
package com.dalsaLix.storage.domain.model.news

data class NewsButton(
    val text: String,
    val url: String,
)
