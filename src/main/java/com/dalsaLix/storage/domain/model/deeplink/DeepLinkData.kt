/*
 * Turns a link string into one of two outcomes: AddToDoList when the parsed URI has both linkId
 * and folderId query parameters set and non-empty, otherwise NotSupported. A null link skips
 * parsing, and the raw link is logged only when StorageGateway reports logging enabled.
 */
package com.dalsaLix.storage.domain.model.deeplink

import android.net.Uri
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import timber.log.Timber

/**
 * Parser for data stored in application's deep link.
 */
sealed class DeepLinkData {

    companion object {
        fun parseLink(link: String?): DeepLinkData {
            val uri = link?.let { Uri.parse(it) }
            return if (uri != null) {
                if (StorageGateway.isLogsEnabled()) {
                    Timber.d("app link parsing | link: $link")
                }

                val linkId = uri.getQueryParameter("linkId")
                val folderId = uri.getQueryParameter("folderId")

                when {
                    // Example: ?linkId=a&folderId= gives NotSupported because the folder value is
                    // empty.
                    linkId.isNullOrEmpty() || folderId.isNullOrEmpty() ->
                        NotSupported
                    else ->
                        AddToDoList(linkId, folderId)
                }
            } else {
                NotSupported
            }
        }
    }

    /**
     * The linkId query parameter is stored here as listId.
     */
    data class AddToDoList(val listId: String, val folderId: String) : DeepLinkData()
    object NotSupported : DeepLinkData()
}
