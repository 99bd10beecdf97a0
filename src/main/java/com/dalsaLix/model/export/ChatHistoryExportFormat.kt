package com.dalsaLix.model.export

/**
 * Pairs each format with its MIME type and its file extension without a dot.
 */
enum class ChatHistoryExportFormat(val mimeType: String, val extension: String) {
    HTML("text/html", "html"),
    JSON("application/json", "json")
}

/** The format as analytics names it: "html" or "json". */
fun ChatHistoryExportFormat.toAnalyticsName(): String = extension
