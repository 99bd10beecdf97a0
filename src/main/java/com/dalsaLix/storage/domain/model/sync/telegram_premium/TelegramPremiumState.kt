/*
 * Carries four nullable premium-display flags for feature sync; a null flag means that value has
 * not been set.
 */
package com.dalsaLix.storage.domain.model.sync.telegram_premium

import com.dalsaLix.storage.domain.model.sync.base.IFeatureSyncState

class TelegramPremiumState(
    var isBadgeVisible: Boolean? = null,
    var isUserStatusVisible: Boolean? = null,
    var shouldShowAnimatedAvatars: Boolean? = null,
    var shouldShowPremiumStickers: Boolean? = null
) : IFeatureSyncState {

    /**
     * True as soon as any one of the four flags is still null.
     */
    override fun isNotValidState(): Boolean {
        return isBadgeVisible == null
                || isUserStatusVisible == null
                || shouldShowAnimatedAvatars == null
                || shouldShowPremiumStickers == null
    }

}
