/*
 * Screen states the presenter renders. InProgress carries the counters, a 0..1 fraction and an
 * optional byte counter; Completed carries the styled total size. Both share titles, button text
 * and an optional info table.
 */
package com.dalsaLix.ui.export.progress

sealed class ChatHistoryExportProgressUiState {

    data class InProgress(
        val counterText: CharSequence,
        val secondaryCounterText: CharSequence?,
        val progressFraction: Float,
        val title: CharSequence,
        val subtitle: CharSequence,
        val primaryButtonText: CharSequence,
        val info: ExportInfoTable?,
    ) : ChatHistoryExportProgressUiState()

    data class Completed(
        val totalSizeText: CharSequence,
        val title: CharSequence,
        val subtitle: CharSequence,
        val primaryButtonText: CharSequence,
        val info: ExportInfoTable?,
    ) : ChatHistoryExportProgressUiState()
}
