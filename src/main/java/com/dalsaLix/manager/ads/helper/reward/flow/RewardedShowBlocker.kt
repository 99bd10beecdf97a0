package com.dalsaLix.manager.ads.helper.reward.flow

/**
 * The reason that prevents a rewarded ad from being shown right now.
 */
enum class RewardedShowBlocker(val analyticsName: String) {
    /**
     * Constant names can change without changing the analyticsName strings.
     */
    PASSCODE("passcode"),
    BACKGROUND("background"),
    NOT_FOREGROUND("not_foreground");

    companion object {
        /**
         * Returns the first blocker in priority order: passcode, background, then not-foreground;
         * null if nothing blocks the show.
         */
        fun resolve(isPasscodeLocked: Boolean, isAppInForeground: Boolean, isActivityForeground: Boolean): RewardedShowBlocker? =
            when {
                // Check order sets priority: a passcode lock hides a background state, and
                // background hides a non-foreground activity.
                isPasscodeLocked -> PASSCODE
                !isAppInForeground -> BACKGROUND
                !isActivityForeground -> NOT_FOREGROUND
                else -> null
            }
    }
}
