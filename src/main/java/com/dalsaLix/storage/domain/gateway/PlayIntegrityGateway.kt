/*
 * Contract for Play Integrity: support check, preparation, nonce-based token request and disable
 * reporting.
 */
package com.dalsaLix.storage.domain.gateway

interface PlayIntegrityGateway {
    fun isSupported(): Boolean
    fun prepare(): Boolean
    fun requestToken(nonce: String): String?
    fun onDisabled(reason: String)
}
