package com.dalsaLix.storage.domain.model.alive

import java.security.MessageDigest

/**
 * What the client sends in `submitAlive`: a Telegram "Premium" flag and identity strings.
 */
data class AliveState(
    val isTelegramPremium: Boolean,
    val telegramPremiumText: String?,
    val username: String?,
    val firstName: String?,
    val lastName: String?,
) {
    /**
     * SHA-256 over all five fields, NUL-separated (null as empty), as lowercase hex.
     */
    val fingerprint: String
        get() {
            // NUL separators keep ("ab","c") and ("a","bc") distinct. A null field hashes the same
            // as an empty one.
            val canonical = listOf(
                isTelegramPremium.toString(),
                telegramPremiumText,
                username,
                firstName,
                lastName,
            ).joinToString("\u0000") { it ?: "" }
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(canonical.toByteArray(Charsets.UTF_8))
            // Masking with 0xFF undoes Byte sign extension, and padding keeps every byte two
            // chars, so the result is 64 hex chars.
            return digest.joinToString("") { (it.toInt() and 0xFF).toString(16).padStart(2, '0') }
        }
}
