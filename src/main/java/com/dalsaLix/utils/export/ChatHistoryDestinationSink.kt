/*
 * Delivers a finished chat export file to Saved Messages, the public Downloads folder or a folder
 * the user picked, as the factory chooses from the destination. The two device targets share
 * CopyingSink, which opens a stream through open, copies the file on a worker thread, and deletes
 * a partial target on cancel or failure. Saved Messages hands the file to the messenger's document
 * sending. Each deliver returns a handle at once; once it is cancelled, neither success nor
 * failure is reported.
 */
package com.dalsaLix.utils.export

import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.documentfile.provider.DocumentFile
import com.dalsaLix.model.export.ChatHistoryExportDestination
import com.dalsaLix.model.export.ChatHistoryExportRequest
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicBoolean
import org.telegram.messenger.ApplicationLoader
import org.telegram.messenger.SendMessagesHelper
import org.telegram.messenger.UserConfig

/**
 * Delivers a written export file to where the user chose. Delivery runs on its own thread and
 * reports through the callbacks; the handle cancels it.
 */
interface ChatHistoryDestinationSink {

    /**
     * The copying sinks call these on the worker thread, not on the caller's.
     */
    interface SinkCallbacks {
        fun onProgress(bytesSent: Long, totalBytes: Long)
        /**
         * uri is null for Saved Messages and is the written target for the device sinks.
         */
        fun onSuccess(uri: Uri?)
        fun onFailure(error: Throwable)
    }

    interface SinkHandle {
        fun cancel()
    }

    fun deliver(file: File, request: ChatHistoryExportRequest, fileName: String, callbacks: SinkCallbacks): SinkHandle
}

/**
 * A folder destination gets a new SafTreeSink for its tree uri; the other two map to shared
 * objects.
 */
object ChatHistoryDestinationSinkFactory {

    @JvmStatic
    fun create(destination: ChatHistoryExportDestination): ChatHistoryDestinationSink = when (destination) {
        ChatHistoryExportDestination.SavedMessages -> SavedMessagesSink
        ChatHistoryExportDestination.DeviceDownloads -> DownloadsSink
        is ChatHistoryExportDestination.DeviceSafTree -> SafTreeSink(destination.treeUri)
    }
}

/** Copies the file into an output stream on a thread, with progress, until done or cancelled. */
private abstract class CopyingSink : ChatHistoryDestinationSink {

    /** Opens the target; returns its stream and the uri reported on success. */
    abstract fun open(fileName: String, mime: String): Pair<OutputStream, Uri?>

    override fun deliver(
        file: File,
        request: ChatHistoryExportRequest,
        fileName: String,
        callbacks: ChatHistoryDestinationSink.SinkCallbacks,
    ): ChatHistoryDestinationSink.SinkHandle {
        // Shared between the worker and the returned handle, which only sets it.
        val cancelled = AtomicBoolean(false)
        Thread({
            // The uri to delete if the copy fails; null until open succeeds, and reset before
            // success is reported.
            var target: Uri? = null
            try {
                // A name ending in .html is sent as text/html and any other as application/json,
                // so report.html and chat.txt get different types.
                val mime = if (fileName.endsWith(".html")) "text/html" else "application/json"
                val (output, uri) = open(fileName, mime)
                target = uri
                val total = file.length()
                var sent = 0L
                // use closes both streams even when a read or write throws, before the cancel
                // check below.
                output.use { out ->
                    file.inputStream().use { input: InputStream ->
                        val buffer = ByteArray(64 * 1024)
                        // Cancel is checked before each 64 KiB chunk, so at most one chunk is
                        // written after it. For a 150 KiB file, progress reports 65536, 131072 and
                        // then 153600 of 153600.
                        while (!cancelled.get()) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            out.write(buffer, 0, read)
                            sent += read
                            callbacks.onProgress(sent, total)
                        }
                    }
                }
                // A cancelled copy deletes its partial target and reports nothing.
                if (cancelled.get()) {
                    discard(uri)
                } else {
                    target = null
                    callbacks.onSuccess(uri)
                }
            } catch (e: Throwable) {
                discard(target)
                // A failure after a cancel is not reported.
                if (!cancelled.get()) callbacks.onFailure(e)
            }
        }, "ChatHistoryExportSink").start()
        return object : ChatHistoryDestinationSink.SinkHandle {
            override fun cancel() {
                cancelled.set(true)
            }
        }
    }

    /** Removes a partly written target. */
    private fun discard(uri: Uri?) {
        // File uris are deleted on disk, document uris through DocumentFile and any other uri
        // through the content resolver; runCatching swallows errors from these.
        if (uri == null) return
        val context = ApplicationLoader.applicationContext
        runCatching {
            when {
                uri.scheme == "file" -> uri.path?.let { File(it).delete() }
                DocumentFile.isDocumentUri(context, uri) -> DocumentFile.fromSingleUri(context, uri)?.delete()
                else -> context.contentResolver.delete(uri, null, null)
            }
        }
    }
}

/** The public Downloads folder. */
private object DownloadsSink : CopyingSink() {
    override fun open(fileName: String, mime: String): Pair<OutputStream, Uri?> {
        val context = ApplicationLoader.applicationContext
        // From Android Q the file is inserted into MediaStore's Downloads collection; earlier
        // versions write straight into the public Downloads directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }
            // A null insert or a null stream throws IllegalStateException, which deliver catches
            // and reports as a failure.
            val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: error("Downloads are not available")
            return (context.contentResolver.openOutputStream(uri) ?: error("Cannot write $uri")) to uri
        }
        @Suppress("DEPRECATION")
        val target = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName)
        // The directory is created if it is missing; outputStream replaces any file that has the
        // same name.
        target.parentFile?.mkdirs()
        return target.outputStream() to Uri.fromFile(target)
    }
}

/** A folder the user picked through the system file picker. */
private class SafTreeSink(private val treeUri: Uri) : CopyingSink() {
    override fun open(fileName: String, mime: String): Pair<OutputStream, Uri?> {
        val context = ApplicationLoader.applicationContext
        // A missing tree or a failed createFile throws, and deliver reports it as a failure.
        val directory = DocumentFile.fromTreeUri(context, treeUri) ?: error("Folder not available")
        val document = directory.createFile(mime, fileName) ?: error("Cannot create $fileName")
        return (context.contentResolver.openOutputStream(document.uri) ?: error("Cannot write ${document.uri}")) to document.uri
    }
}

/** Saved Messages: the file goes there as a document message through the core's sending. */
private object SavedMessagesSink : ChatHistoryDestinationSink {
    override fun deliver(
        file: File,
        request: ChatHistoryExportRequest,
        fileName: String,
        callbacks: ChatHistoryDestinationSink.SinkCallbacks,
    ): ChatHistoryDestinationSink.SinkHandle {
        val cancelled = AtomicBoolean(false)
        // The account is read once, at call time, and the file goes to that account's own user id.
        val account = UserConfig.selectedAccount
        val mime = if (fileName.endsWith(".html")) "text/html" else "application/json"
        SendMessagesHelper.getInstance(account).sendDocument(
            file, fileName, mime, UserConfig.getInstance(account).getClientUserId(),
            { sent, total -> callbacks.onProgress(sent, total) }, cancelled,
        ) { error ->
            if (cancelled.get()) return@sendDocument
            // A null error means the file was sent; any other value is wrapped in
            // IllegalStateException before onFailure.
            if (error == null) callbacks.onSuccess(null) else callbacks.onFailure(IllegalStateException(error))
        }
        return object : ChatHistoryDestinationSink.SinkHandle {
            override fun cancel() {
                cancelled.set(true)
            }
        }
    }
}
