package com.dalsaLix.manager.ads.videooverlay

/**
 * Per-video tally of popup-card impressions.
 *
 * Keyed by `(dialogId, messageId)`. An access-ordered map bounded to [capacity] entries drops the
 * least recently used video once the bound is exceeded.
 *
 * [shownIn] reads the current tally; [recordShown] increments it after a popup card has been
 * presented for the video.
 */
internal class VideoOverlayCardTally(private val capacity: Int = DEFAULT_CAPACITY) {

    private data class VideoKey(val dialogId: Long, val messageId: Int)

    /**
     * The `true` argument makes the map access-ordered, so reads in shownIn also refresh a video's
     * recency, not only recordShown.
     */
    private val shownByVideo = object : LinkedHashMap<VideoKey, Int>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<VideoKey, Int>?): Boolean {
            // This runs after each put, so with capacity 200 the 201st distinct video evicts the
            // least recently used one.
            return size > capacity
        }
    }

    /** Current popup-card impression tally for the video (0 when unknown). */
    fun shownIn(dialogId: Long, messageId: Int): Int =
        shownByVideo[VideoKey(dialogId, messageId)] ?: 0

    /** Records that a popup card has been presented for the video. Returns the new total. */
    fun recordShown(dialogId: Long, messageId: Int): Int {
        val key = VideoKey(dialogId, messageId)
        val updated = (shownByVideo[key] ?: 0) + 1
        shownByVideo[key] = updated
        return updated
    }

    private companion object {
        const val DEFAULT_CAPACITY = 200
    }
}
