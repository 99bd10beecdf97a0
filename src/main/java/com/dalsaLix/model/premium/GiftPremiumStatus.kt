/*
 * Enumerates four gift-premium states: none, loading, visible and hidden.
 */
package com.dalsaLix.model.premium

enum class GiftPremiumStatus {
    NONE,
    LOADING,
    VISIBLE,
    HIDDEN
}
