/*
 * Sealed set of export targets: saved messages, device downloads, or a Storage Access Framework
 * tree given by URI.
 */
package com.dalsaLix.model.export

import android.net.Uri

sealed class ChatHistoryExportDestination {

    data object SavedMessages : ChatHistoryExportDestination()

    data object DeviceDownloads : ChatHistoryExportDestination()

    data class DeviceSafTree(
        val treeUri: Uri,
    ) : ChatHistoryExportDestination()
}
