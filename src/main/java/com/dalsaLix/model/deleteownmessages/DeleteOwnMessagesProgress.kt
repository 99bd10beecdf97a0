package com.dalsaLix.model.deleteownmessages

/**
 * A snapshot of the delete-own-messages progress.
 *
 * `percent` is a 0..100 projection used by the UI to render the progress bar. The mapping differs per
 * [phase].
 */
data class DeleteOwnMessagesProgress(
    val phase: Phase,
    val scanned: Int = 0,
    private val matched: Int = 0,
    val deleted: Int = 0,
    val total: Int = 0,
    val scanTotal: Int = 0,
    val reactionsRemoved: Int = 0,
    val reactionTotal: Int = 0,
    val errorMessage: String? = null,
) {
    enum class Phase {
        SCANNING,
        DELETING,
        REMOVING_REACTIONS,
        DONE,
        CANCELLED,
        FAILED,
    }

    /** 0..100 projection for the progress bar. */
    val percent: Int
        get() = when (phase) {
            // Scanning shows a fixed 2 because there is no ratio yet.
            Phase.SCANNING -> 2
            Phase.DELETING -> if (total > 0) {
                ((deleted.toFloat() / total) * 100f).toInt().coerceIn(1, 99)
            } else {
                1
            }
            Phase.REMOVING_REACTIONS -> 99
            Phase.DONE -> 100
            // The bar resets to empty.
            Phase.CANCELLED, Phase.FAILED -> 0
        }
}
