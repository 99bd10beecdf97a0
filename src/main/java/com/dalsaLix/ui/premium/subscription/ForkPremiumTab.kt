/*
 * Names the two tabs a premium screen mode can show.
 */
package com.dalsaLix.ui.premium.subscription

enum class ForkPremiumTab {
    LITE,
    PREMIUM,
}
