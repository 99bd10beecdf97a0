package com.dalsaLix.storage.domain.model.safestars

/**
 * Resolved SafeStars shop target: a [url] and, optionally, a [bot] to start.
 */
data class ShopRedirect(
    val url: String,
    val bot: ShopBot?,
)
