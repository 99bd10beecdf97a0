package com.dalsaLix.manager.ads.config

/**
 * Mode for choosing among filled ads, identified by its [rawName].
 */
enum class AdSelectionMode(val rawName: String) {
    /**
     * rawName is the lowercase spelling each mode carries.
     */
    OWN_FIRST("own_first"),
    PRICE("price"),
}
