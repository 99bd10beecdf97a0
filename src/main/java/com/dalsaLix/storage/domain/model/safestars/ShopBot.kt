/*
 * Holds a bot username and start parameter; ShopRedirect optionally carries one.
 */
package com.dalsaLix.storage.domain.model.safestars

data class ShopBot(
    val username: String,
    val startParam: String,
)
