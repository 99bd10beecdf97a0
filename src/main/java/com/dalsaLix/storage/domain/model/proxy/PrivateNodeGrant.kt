/*
 * Holds a grant identifier, its record text and an expiry counted in seconds.
 */
package com.dalsaLix.storage.domain.model.proxy

data class PrivateNodeGrant(
    val grantId: String,
    val record: String,
    val expiresAtSeconds: Long,
)
