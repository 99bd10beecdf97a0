/*
 * Names the place a shop button sits, carried as the source of SafeStarsBuyParams; each value is
 * the constant name in lowercase, e.g. PREMIUM_GIFT_CHAT gives "premium_gift_chat".
 */
package com.dalsaLix.storage.domain.model.safestars

/**
 * Source of a shop button, with its string [value].
 */
enum class ShopSource(
    val value: String,
) {
    PREMIUM_SCREEN("premium_screen"),
    PREMIUM_BANNER("premium_banner"),
    PREMIUM_LIMIT("premium_limit"),
    PREMIUM_FEATURE("premium_feature"),
    PREMIUM_BADGE("premium_badge"),
    PREMIUM_LINK("premium_link"),
    PREMIUM_TOOLS("premium_tools"),
    /**
     * Premium gift placements, ending with an other catch-all.
     */
    PREMIUM_GIFT_CHAT("premium_gift_chat"),
    PREMIUM_GIFT_PROFILE("premium_gift_profile"),
    PREMIUM_GIFT_BANNER("premium_gift_banner"),
    PREMIUM_GIFT_TOOLS("premium_gift_tools"),
    PREMIUM_GIFT_OTHER("premium_gift_other"),
    STARS_SCREEN("stars_screen"),
    STARS_TOOLS("stars_tools"),
    /**
     * Stars-needed contexts, each with its own value, ending with an other fallback.
     */
    STARS_NEEDED_REACTION("stars_needed_reaction"),
    STARS_NEEDED_PAYMENT("stars_needed_payment"),
    STARS_NEEDED_SUBSCRIPTION("stars_needed_subscription"),
    STARS_NEEDED_GIFT("stars_needed_gift"),
    STARS_NEEDED_MESSAGE("stars_needed_message"),
    STARS_NEEDED_OTHER("stars_needed_other"),
    STARS_GIFT("stars_gift"),
}
