/*
 * Immutable set of four display flags; each setter returns a new instance through the data class
 * copy, and each toggle negates its current flag and passes it to the matching setter. The
 * receiver never changes, so callers must keep the returned value.
 */
package com.dalsaLix.fork.model.settings.telegram_premium

import com.dalsaLix.fork.model.settings.base.ISettings

data class TelegramPremiumSettings(
    val isBadgeVisible: Boolean,
    val isUserStatusVisible: Boolean,
    val shouldShowAnimatedAvatars: Boolean,
    val shouldShowPremiumStickers: Boolean
) : ISettings {

    fun setBadgeVisible(isBadgeVisible: Boolean) = copy(
        isBadgeVisible = isBadgeVisible
    )

    /**
     * Toggling twice gives an object equal to the original, because data class equality compares
     * all four flags.
     */
    fun toggleBadgeVisible() = setBadgeVisible(
        isBadgeVisible = isBadgeVisible.not()
    )

    fun setUserStatusVisible(isUserStatusVisible: Boolean) = copy(
        isUserStatusVisible = isUserStatusVisible
    )

    fun toggleUserStatusVisible() = setUserStatusVisible(
        isUserStatusVisible = isUserStatusVisible.not()
    )

    fun setShowAnimatedAvatars(shouldShowAnimatedAvatars: Boolean) = copy(
        shouldShowAnimatedAvatars = shouldShowAnimatedAvatars
    )

    fun toggleShowAnimatedAvatars() = setShowAnimatedAvatars(
        shouldShowAnimatedAvatars = shouldShowAnimatedAvatars.not()
    )

    fun setShowPremiumStickers(shouldShowPremiumStickers: Boolean) = copy(
        shouldShowPremiumStickers = shouldShowPremiumStickers
    )

    fun toggleShowPremiumStickers() = setShowPremiumStickers(
        shouldShowPremiumStickers = shouldShowPremiumStickers.not()
    )
}
