/*
 * Adapts a meme that always has a GIF rendition and may have an MP4 one to IKlipyMeme. When mp4 is
 * present, it supplies url, preview size and the mp4 extension; otherwise gif does.
 */
package com.dalsaLix.storage.domain.model.klipy

data class KlipyGif(
    private val id: String,
    private val name: String,
    private val encodedThumb: String?,
    private val isRecent: Boolean,
    private val mp4: KlipyMemeData?,
    private val gif: KlipyMemeData
) : IKlipyMeme {

    val isMP4: Boolean get() = mp4 != null

    /**
     * Example: with mp4 null, url and size come from gif and fileExtension is gif.
     */
    private val memeData: KlipyMemeData get() = mp4 ?: gif

    override val memeId: String get() = id

    override val memeName: String get() = name

    override val memeEncodedThumb: String? get() = encodedThumb

    override val url: String get() = memeData.url

    override val fileExtension: String get() = if (isMP4) "mp4" else "gif"

    /**
     * A null width falls back to 0.
     */
    override val previewWidth: Int get() = memeData.width ?: 0

    override val previewHeight: Int get() = memeData.height ?: 0

    override val isMemeRecent: Boolean get() = isRecent

    override fun hasAudio(): Boolean = false

    override fun shouldShowNameOnPreview(): Boolean = false
}
