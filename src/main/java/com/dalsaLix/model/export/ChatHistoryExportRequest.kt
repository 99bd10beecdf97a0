/*
 * Describes one export job: the chat and optional topic, date bounds, format and destination. By
 * default it gets a fresh random id, the currently selected account, HTML format and saved
 * messages as the destination.
 */
package com.dalsaLix.model.export

import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import java.util.UUID
import org.telegram.messenger.UserConfig

data class ChatHistoryExportRequest(
    val exportId: String = UUID.randomUUID().toString(),
    val account: Int = UserConfig.selectedAccount,
    val dialogId: Long,
    val topicId: Long = 0L,
    val chatTitle: String,
    val description: String? = null,
    val fromDate: Int = 0,
    val toDate: Int = 0,
    val format: ChatHistoryExportFormat = ChatHistoryExportFormat.HTML,
    val destination: ChatHistoryExportDestination = ChatHistoryExportDestination.SavedMessages,
    val source: AnalyticsEvent.ChatHistoryExport.Source = AnalyticsEvent.ChatHistoryExport.Source.CHAT
)
