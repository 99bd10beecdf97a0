/*
 * Models the outcome of trying to launch a review flow: either Shown, or NotShown carrying a
 * Reason, an optional Throwable cause and an optional activity-state string.
 */
package com.dalsaLix.storage.data.manager.review

sealed interface ReviewLaunchResult {
    data object Shown : ReviewLaunchResult
    data class NotShown(
        val reason: Reason,
        val cause: Throwable? = null,
        val activityState: String? = null,
    ) : ReviewLaunchResult

    enum class Reason {
        BUSY,
        NO_ACTIVITY,
        REQUEST_FAILED,
        REQUEST_TIMEOUT,
        LAUNCH_FAILED,
        INTERRUPTED,
        NO_OP,
        NOT_PAUSED,
    }
}
