/*
 * Holds a snapshot of one export's progress and turns its state and counters into a single
 * percent. getPercent picks the counter that matches the state: loaded or written messages against
 * totalMessages, or uploaded bytes against uploadTotalBytes. It then scales that fraction into the
 * band for that stage.
 */
package com.dalsaLix.model.export

data class ChatHistoryExportProgress(
    private val exportId: String,
    val state: ChatHistoryExportState,
    val totalMessages: Int = 0,
    val loadedMessages: Int = 0,
    val writtenMessages: Int = 0,
    val writtenBytes: Long = 0L,
    val uploadBytes: Long = 0L,
    val uploadTotalBytes: Long = 0L,
    private val errorMessage: String? = null
) {
    /** Overall percent: loading spans 5..65, writing 65..85, uploading 85..100. */
    fun getPercent(): Int {
        return when (state) {
            ChatHistoryExportState.COUNT_PASS -> 1
            ChatHistoryExportState.LOADING -> {
                // A zero total gives fraction 0, so the stage start shows instead of a division by
                // zero; e.g. 30 of 120 loaded gives 5 + 0.25 * 60 = 20.
                val fraction = if (totalMessages > 0) {
                    (loadedMessages.toFloat() / totalMessages).coerceIn(0f, 1f)
                } else 0f
                (5 + fraction * 60).toInt().coerceIn(1, 99)
            }
            ChatHistoryExportState.WRITING -> {
                val fraction = if (totalMessages > 0) {
                    (writtenMessages.toFloat() / totalMessages).coerceIn(0f, 1f)
                } else 0f
                (65 + fraction * 20).toInt().coerceIn(1, 99)
            }
            // The cap at 99 keeps 100 for COMPLETED alone: a finished upload gives 85 + 15 = 100,
            // which clamps to 99.
            ChatHistoryExportState.UPLOADING -> {
                val fraction = if (uploadTotalBytes > 0) {
                    (uploadBytes.toFloat() / uploadTotalBytes).coerceIn(0f, 1f)
                } else 0f
                (85 + fraction * 15).toInt().coerceIn(1, 99)
            }
            ChatHistoryExportState.COMPLETED -> 100
            ChatHistoryExportState.FAILED, ChatHistoryExportState.CANCELLED -> 0
            ChatHistoryExportState.WAITING_FOR_NETWORK -> 0
        }
    }
}
