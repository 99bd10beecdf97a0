package com.dalsaLix.manager.ads.videooverlay

/**
 * Clock of *played* duration, in ms — accumulates while counting and pauses on demand.
 */
internal class VideoOverlaySlotClock(private val clockMs: () -> Long) {

    private var bankedMs = 0L
    /**
     * -1 means not counting; any other value is the clockMs() reading taken when counting began.
     */
    private var countingSinceMs = -1L

    /** True while played time is accumulating. */
    val isCounting: Boolean get() = countingSinceMs != -1L

    /** Played-time position of the next due slot, in ms. */
    var nextSlotAtMs = 0L
        private set

    /** Arms the clock with nothing banked; a later [setCounting] run starts accumulating. */
    fun reset(nextSlotAtMs: Long) {
        bankedMs = 0L
        countingSinceMs = -1L
        this.nextSlotAtMs = nextSlotAtMs
    }

    /** Starts or pauses accumulation. Idempotent for an unchanged state. */
    fun setCounting(counting: Boolean) {
        // Returning early keeps a repeated start from moving countingSinceMs and a repeated pause
        // from banking the same interval twice.
        if (counting == isCounting) return
        if (counting) {
            countingSinceMs = clockMs()
        } else {
            // Started at 1000 and paused at 4000, this banks 3000 ms.
            bankedMs += clockMs() - countingSinceMs
            countingSinceMs = -1L
        }
    }

    /** Total played time in ms — banked time plus the still-open running interval. */
    fun playedMs(): Long = bankedMs + if (isCounting) clockMs() - countingSinceMs else 0L

    /** Ms of played video still to go until the slot is due. */
    fun msUntilNextSlot(): Long = (nextSlotAtMs - playedMs()).coerceAtLeast(0L)

    /** Pushes the next slot [gapMs] of played time ahead. */
    fun scheduleNextSlot(gapMs: Long) {
        // Measured from played time now, so any overdue time is dropped: played 5000 ms with a gap
        // of 3000 puts the next slot at 8000.
        nextSlotAtMs = playedMs() + gapMs
    }
}
