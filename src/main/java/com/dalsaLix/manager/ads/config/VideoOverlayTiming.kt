/*
 * Holds the timing limits, in seconds, for video overlay cards along with a per-video card cap.
 * clamped returns a corrected copy and reports each value it had to raise.
 */
package com.dalsaLix.manager.ads.config

data class VideoOverlayTiming(
    val startDelaySeconds: Int = 20,
    val betweenDelaySeconds: Int = 120,
    val retryDelaySeconds: Int = 15,
    val minDisplaySeconds: Int = 5,
    val maxDisplaySeconds: Int = 15,
    val minVideoDurationSeconds: Int = 35,
    val maxCardsPerVideo: Int = 2,
) {
    /**
     * Values are only ever raised, never lowered. onClamped gets the label, the original value and
     * the floor it was raised to, once per raised field.
     */
    fun clamped(onClamped: (String, Int, Int) -> Unit): VideoOverlayTiming {
        fun clampedAtLeast(value: Int, min: Int, name: String): Int {
            if (value < min) {
                onClamped(name, value, min)
                return min
            }
            return value
        }

        val minDisplay = clampedAtLeast(minDisplaySeconds, 1, "min_display")
        return VideoOverlayTiming(
            startDelaySeconds = clampedAtLeast(startDelaySeconds, 0, "start_delay"),
            betweenDelaySeconds = clampedAtLeast(betweenDelaySeconds, 5, "between_delay"),
            retryDelaySeconds = clampedAtLeast(retryDelaySeconds, 1, "retry_delay"),
            minDisplaySeconds = minDisplay,
            maxDisplaySeconds = clampedAtLeast(maxDisplaySeconds, minDisplay + 1, "max_display"),
            minVideoDurationSeconds = clampedAtLeast(minVideoDurationSeconds, 0, "min_video_duration"),
            maxCardsPerVideo = clampedAtLeast(maxCardsPerVideo, 1, "max_per_video"),
        )
    }

    companion object
}
