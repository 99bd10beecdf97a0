/*
 * Both the info and the file path go through largestPhotoSize, so they name the same object: a
 * photo's largest size when there is one, otherwise the document. For a message, the document
 * comes from MessageObject; for a story, there is a document only when the media is
 * TL_messageMediaDocument.
 */
package com.dalsaLix.utils.helper

import com.dalsaLix.storage.domain.model.advertisement.PromoteMediaInfo
import org.telegram.messenger.FileLoader
import org.telegram.messenger.MessageObject
import org.telegram.tgnet.TLObject
import org.telegram.tgnet.TLRPC
import org.telegram.tgnet.tl.TL_stories

/**
 * Finds the media of a post or story to promote: the largest photo size, else the document. The
 * same choice decides where the downloaded file lies.
 */
object PromoteMediaExtractor {

    private const val PHOTO_MIME = "image/jpeg"

    @JvmStatic
    fun extractFromMessage(messageObject: MessageObject): PromoteMediaInfo? =
        extract(MessageObject.getMedia(messageObject.messageOwner), messageObject.document)

    @JvmStatic
    fun extractFromStory(storyItem: TL_stories.StoryItem): PromoteMediaInfo? =
        extract(storyItem.media, (storyItem.media as? TLRPC.TL_messageMediaDocument)?.document)

    /** The path of the message's media when it is already downloaded, else null. */
    @JvmStatic
    fun getMediaFilePath(messageObject: MessageObject, account: Int): String? =
        existingPath(account, attachOf(MessageObject.getMedia(messageObject.messageOwner), messageObject.document))

    @JvmStatic
    fun getStoryMediaFilePath(storyItem: TL_stories.StoryItem, account: Int): String? =
        existingPath(account, attachOf(storyItem.media, (storyItem.media as? TLRPC.TL_messageMediaDocument)?.document))

    /**
     * Stripped sizes are skipped, and the largest by byte size wins, so sizes of 1200 and 45000
     * yield the 45000 one. Non-photo media or an empty list gives null, which sends callers to the
     * document.
     */
    private fun largestPhotoSize(media: TLRPC.MessageMedia?): TLRPC.PhotoSize? =
        (media as? TLRPC.TL_messageMediaPhoto)?.photo?.sizes
            ?.filter { it !is TLRPC.TL_photoStrippedSize }
            ?.maxByOrNull { it.size }

    private fun attachOf(media: TLRPC.MessageMedia?, document: TLRPC.Document?): TLObject? =
        largestPhotoSize(media) ?: document

    private fun extract(media: TLRPC.MessageMedia?, document: TLRPC.Document?): PromoteMediaInfo? {
        largestPhotoSize(media)?.let { size ->
            val photo = (media as TLRPC.TL_messageMediaPhoto).photo
            return PromoteMediaInfo(fileId = photo.id.toString(), mime = PHOTO_MIME, size = size.size.toLong())
        }
        return document?.let { PromoteMediaInfo(fileId = it.id.toString(), mime = it.mime_type, size = it.size) }
    }

    private fun existingPath(account: Int, attach: TLObject?): String? {
        attach ?: return null
        val file = FileLoader.getInstance(account).getPathToAttach(attach, true)
        // A missing or zero-length file counts as not downloaded and gives null.
        return file?.takeIf { it.exists() && it.length() > 0 }?.absolutePath
    }
}
