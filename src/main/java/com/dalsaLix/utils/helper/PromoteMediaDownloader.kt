/*
 * Resolves a local file path for the media of a message or story, returning a cached path at once
 * or downloading it through FileLoader. Both entry points read the selected account and ask
 * PromoteMediaExtractor for an existing path. On a miss they build a Single that picks the largest
 * non-stripped photo size or the document, registers an observer keyed by the attach file name,
 * and only then starts the load. The Single completes when a matching fileLoaded or fileLoadFailed
 * notification arrives; the observer removes itself before calling back. No state is held between
 * calls.
 */
package com.dalsaLix.utils.helper

import io.reactivex.Single
import java.io.File
import org.telegram.messenger.FileLoader
import org.telegram.messenger.ImageLocation
import org.telegram.messenger.MessageObject
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.UserConfig
import org.telegram.tgnet.TLRPC
import org.telegram.tgnet.tl.TL_stories

/**
 * Downloads media from a MessageObject or story to local cache.
 *
 * Strategy:
 * 1. Check if already in cache → return immediately
 * 2. Trigger FileLoader download for the largest photo size or document
 * 3. Wait for NotificationCenter.fileLoaded callback → return local path
 */
object PromoteMediaDownloader {

    @JvmStatic
    fun ensureMessageMediaDownloaded(messageObject: MessageObject): Single<String> {
        // The account is read once per call and used for the cache lookup, FileLoader and
        // NotificationCenter alike.
        val currentAccount = UserConfig.selectedAccount

        // Check cache first
        val cachedPath = PromoteMediaExtractor.getMediaFilePath(messageObject, currentAccount)
        // A cache hit never touches NotificationCenter or FileLoader.
        if (cachedPath != null) {
            return Single.just(cachedPath)
        }

        return downloadMessageMedia(messageObject, currentAccount)
    }

    @JvmStatic
    fun ensureStoryMediaDownloaded(storyItem: TL_stories.StoryItem): Single<String> {
        val currentAccount = UserConfig.selectedAccount

        val cachedPath = PromoteMediaExtractor.getStoryMediaFilePath(storyItem, currentAccount)
        if (cachedPath != null) {
            return Single.just(cachedPath)
        }

        return downloadStoryMedia(storyItem, currentAccount)
    }

    private fun downloadMessageMedia(messageObject: MessageObject, account: Int): Single<String> {
        // Single.create is lazy: nothing is downloaded until subscription, and each subscription
        // registers its own observer and starts its own load.
        return Single.create { emitter ->
            val messageMedia = MessageObject.getMedia(messageObject.messageOwner)

            // Photo download
            if (messageMedia is TLRPC.TL_messageMediaPhoto && messageMedia.photo != null) {
                val photo = messageMedia.photo
                // Stripped sizes are excluded, then the largest byte size wins; e.g. sizes 12000,
                // 80000 and 250000 pick 250000. An empty list gives null and falls through to the
                // document check.
                val photoSizes = photo.sizes
                    ?.filter { it !is TLRPC.TL_photoStrippedSize }
                    ?.maxByOrNull { it.size }

                if (photoSizes != null) {
                    // If no location can be built, control also falls through to the document
                    // check rather than failing here.
                    val location = ImageLocation.getForPhoto(photoSizes, photo)
                    if (location != null) {
                        val fileName = FileLoader.getAttachFileName(photoSizes)
                        downloadWithObserver(
                            account,
                            fileName,
                            load = { FileLoader.getInstance(account).loadFile(location, messageObject, null, FileLoader.PRIORITY_HIGH, 0) },
                            onSuccess = { file -> if (!emitter.isDisposed) emitter.onSuccess(file.absolutePath) },
                            onError = { err -> if (!emitter.isDisposed) emitter.tryOnError(Exception(err)) }
                        )
                        // Ends the create lambda only; the emitter is completed later from the
                        // observer's callbacks.
                        return@create
                    }
                }
            }

            // Document download
            val document = messageObject.document
            // The document is read from the MessageObject, not from the media tested above, so a
            // photo whose size or location could not be resolved still fails only if no document
            // exists.
            if (document != null) {
                val fileName = FileLoader.getAttachFileName(document)
                downloadWithObserver(
                    account,
                    fileName,
                    load = {
                        FileLoader.getInstance(account).loadFile(
                            document, messageObject, FileLoader.PRIORITY_HIGH, 0
                        )
                    },
                    onSuccess = { file ->
                        if (!emitter.isDisposed) emitter.onSuccess(file.absolutePath)
                    },
                    onError = { err ->
                        if (!emitter.isDisposed) emitter.tryOnError(Exception(err))
                    }
                )
                return@create
            }

            // Reached when neither a usable photo nor a document exists, so the Single fails right
            // at subscription.
            if (!emitter.isDisposed) emitter.tryOnError(Exception("No downloadable media found"))
        }
    }

    private fun downloadStoryMedia(storyItem: TL_stories.StoryItem, account: Int): Single<String> {
        return Single.create { emitter ->
            val messageMedia = storyItem.media

            if (messageMedia is TLRPC.TL_messageMediaPhoto && messageMedia.photo != null) {
                val photo = messageMedia.photo
                val photoSize = photo.sizes
                    ?.filter { it !is TLRPC.TL_photoStrippedSize }
                    ?.maxByOrNull { it.size }

                if (photoSize != null) {
                    val location = ImageLocation.getForPhoto(photoSize, photo)
                    if (location != null) {
                        val fileName = FileLoader.getAttachFileName(photoSize)
                        downloadWithObserver(
                            account,
                            fileName,
                            load = { FileLoader.getInstance(account).loadFile(location, storyItem, null, FileLoader.PRIORITY_HIGH, 1) },
                            onSuccess = { file -> if (!emitter.isDisposed) emitter.onSuccess(file.absolutePath) },
                            onError = { err -> if (!emitter.isDisposed) emitter.tryOnError(Exception(err)) }
                        )
                        return@create
                    }
                }
            }

            // Unlike the message path, a document is taken only from a TL_messageMediaDocument in
            // the story's own media.
            if (messageMedia is TLRPC.TL_messageMediaDocument && messageMedia.document != null) {
                val document = messageMedia.document
                val fileName = FileLoader.getAttachFileName(document)
                downloadWithObserver(
                    account,
                    fileName,
                    load = {
                        FileLoader.getInstance(account).loadFile(
                            document, storyItem, FileLoader.PRIORITY_HIGH, 1
                        )
                    },
                    onSuccess = { file ->
                        if (!emitter.isDisposed) emitter.onSuccess(file.absolutePath)
                    },
                    onError = { err ->
                        if (!emitter.isDisposed) emitter.tryOnError(Exception(err))
                    }
                )
                return@create
            }

            if (!emitter.isDisposed) emitter.tryOnError(Exception("No downloadable story media found"))
        }
    }

    /**
     * Observers are added before load() so that a notification posted as soon as the load starts
     * cannot be missed.
     */
    private fun downloadWithObserver(
        account: Int,
        fileName: String,
        load: () -> Unit,
        onSuccess: (File) -> Unit,
        onError: (String) -> Unit
    ) {
        val notificationCenter = NotificationCenter.getInstance(account)

        /**
         * One-shot observer that listens for fileLoaded/fileLoadFailed for a specific file.
         * Self-removes from NotificationCenter on completion.
         */
        val observer = object : NotificationCenter.NotificationCenterDelegate {
            override fun didReceivedNotification(id: Int, account: Int, vararg args: Any?) {
                when (id) {
                    NotificationCenter.fileLoaded -> {
                        // Notifications for other files reach this same observer and are ignored,
                        // which keeps it registered until its own file reports.
                        val loadedFileName = args[0] as? String ?: return
                        if (loadedFileName != fileName) return
                        // Removal comes before the callback, so a repeated notification for the
                        // same name cannot reach onSuccess or onError a second time.
                        cleanup(notificationCenter, this)
                        // The second argument is accepted as either a File or a path String; any
                        // other type becomes an error, with the observer already removed.
                        when (val result = args[1]) {
                            is File -> onSuccess(result)
                            is String -> onSuccess(File(result))
                            else -> onError("Unexpected result type")
                        }
                    }
                    NotificationCenter.fileLoadFailed -> {
                        val failedFileName = args[0] as? String ?: return
                        if (failedFileName != fileName) return
                        cleanup(notificationCenter, this)
                        onError("File download failed")
                    }
                }
            }
        }
        // Matching is by file name only, so two pending downloads of the same name both finish on
        // the first notification for it.
        notificationCenter.addObserver(observer, NotificationCenter.fileLoaded)
        notificationCenter.addObserver(observer, NotificationCenter.fileLoadFailed)
        load()
    }

    private fun cleanup(
        notificationCenter: NotificationCenter,
        delegate: NotificationCenter.NotificationCenterDelegate
    ) {
        // Both registrations are dropped together; this runs once per observer from inside its own
        // callback.
        notificationCenter.removeObserver(delegate, NotificationCenter.fileLoaded)
        notificationCenter.removeObserver(delegate, NotificationCenter.fileLoadFailed)
    }
}
