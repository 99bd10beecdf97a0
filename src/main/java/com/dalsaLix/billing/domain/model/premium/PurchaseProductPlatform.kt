/*
 * Identifies the platform a product comes from by its code string.
 */
package com.dalsaLix.billing.domain.model.premium

enum class PurchaseProductPlatform(val code: String = "") {
    STORE("google-play"),
    BOT("telegram-bot"),
    UNKNOWN;

    companion object {
        fun map(value: String?): PurchaseProductPlatform {
            // Null or unrecognised values return UNKNOWN instead of throwing.
            return entries.firstOrNull { it.code == value } ?: UNKNOWN
        }
    }
}
