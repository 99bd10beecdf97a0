package com.dalsaLix.utils.helper.daily_checkin

/**
 * How the direct ad flow shows that the ad is loading: in the chat list's banner, or in a dialog
 * over the current screen.
 */
enum class DirectAdFlowLoadingMode {
    BANNER,
    ACTIVITY_DIALOG,
}
