/*
 * Base for caches stored in a named subdirectory under telegramGateway.cacheDirectory, which is
 * created on construction if it is missing.
 */
package com.dalsaLix.storage.data.utils.system

import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import java.io.File
import timber.log.Timber

abstract class ForkCache(telegramGateway: TelegramGateway, directory: String) {

    private val parentDir: File = File(telegramGateway.cacheDirectory, directory).also {
        if (!it.exists()) it.mkdirs()
    }

    fun clear(startsWithPrefix: String?) {
        try {
            // A null prefix selects every entry, directories included; otherwise only files whose
            // names start with it, ignoring case, so "img" matches "IMG_1.png".
            val files = parentDir?.listFiles()
                ?.filter { f -> startsWithPrefix == null || (f.isFile && f.name.startsWith(startsWithPrefix, ignoreCase = true)) }
                .orEmpty()

            // Each deletion is caught separately so one failing file does not stop the rest.
            files.forEach { file ->
                try {
                    if (StorageGateway.isLogsEnabled) {
                        Timber.d("[ForkCache] Deleting file: ${file.absolutePath}")
                    }
                    if (!file.deleteRecursively()) {
                        Timber.w("[ForkCache] Could not delete: ${file.absolutePath}")
                    }
                } catch (e: Exception) {
                    e.timberErr()
                }
            }
        } catch (e: Exception) {
            e.timberErr()
        }
    }

    fun createFile(fileName: String): File {
        // Only builds the path; no file appears on disk until the caller writes to it.
        return File(parentDir ?: error("Cache directory unavailable"), fileName)
    }

    fun getFile(fileName: String): File? {
        return File(parentDir ?: return null, fileName).takeIf { it.exists() }
    }

}
