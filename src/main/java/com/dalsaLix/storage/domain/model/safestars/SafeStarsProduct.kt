package com.dalsaLix.storage.domain.model.safestars

/** What the shop sells; value is the name the backend uses. */
enum class SafeStarsProduct(val value: String) {
    STARS("stars"),
    PREMIUM("premium"),
}
