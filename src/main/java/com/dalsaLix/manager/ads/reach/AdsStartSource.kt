package com.dalsaLix.manager.ads.reach

/** Where an ads start was requested from. */
enum class AdsStartSource(val rawName: String) {
    /**
     * Ordinals index the reported-blocks table in AdsStartTracker, so reordering or adding entries
     * moves those slots.
     */
    ON_CREATE("on_create"),
    PREMIUM_CHECKED("premium_checked"),
    OFFER_END("offer_end"),
    CONSENT_PREMIUM_CLOSED("consent_premium_closed"),
    AUTH_CANCEL("auth_cancel"),
    FOREGROUND("foreground"),
    RESUME("resume")
}
