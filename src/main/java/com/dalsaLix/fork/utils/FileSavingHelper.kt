package com.dalsaLix.fork.utils

import android.content.Intent
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import org.telegram.messenger.ApplicationLoader

/**
 * Checks a folder picked through the system file picker before files are written into it.
 */
object FileSavingHelper {

    /** True when the tree uri is a folder the app holds write permission for and can write to. */
    @JvmStatic
    fun isDirectoryAvailableForSaving(uri: Uri): Boolean {
        val context = ApplicationLoader.applicationContext
        val hasPermission = context.contentResolver.persistedUriPermissions.any {
            it.uri == uri && it.isWritePermission
        }
        if (!hasPermission) {
            try {
                context.contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                )
            } catch (e: SecurityException) {
                return false
            }
        }
        val directory = DocumentFile.fromTreeUri(context, uri) ?: return false
        return directory.isDirectory && directory.canWrite()
    }
}
