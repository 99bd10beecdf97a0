package com.dalsaLix.ui.export.settings

/**
 * Render-state snapshot of the settings dialog. All values are already
 * formatted; the view just displays them.
 */
data class ChatHistoryExportSettingsState(
    val formatValue: CharSequence,
    val saveToValue: CharSequence,
    val pathVisible: Boolean,
    val pathValue: CharSequence,
    val fromValue: CharSequence,
    val toValue: CharSequence
)
