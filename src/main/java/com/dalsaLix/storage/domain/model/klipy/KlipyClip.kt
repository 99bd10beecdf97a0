/*
 * Adapts one KlipyMemeData clip to IKlipyMeme: url and preview size come from that clip, and the
 * extension is always mp4. Unlike KlipyGif, it reports audio and asks for its name on the preview.
 */
package com.dalsaLix.storage.domain.model.klipy

data class KlipyClip(
    private val id: String,
    private val name: String,
    private val encodedThumb: String?,
    private val isRecent: Boolean,
    private val clip: KlipyMemeData
) : IKlipyMeme {

    override val memeId: String get() = id

    override val memeName: String get() = name

    override val memeEncodedThumb: String? get() = encodedThumb

    override val url: String get() = clip.url

    override val fileExtension: String get() = "mp4"

    /**
     * A missing width or height becomes 0.
     */
    override val previewWidth: Int get() = clip.width ?: 0

    override val previewHeight: Int get() = clip.height ?: 0

    override val isMemeRecent: Boolean get() = isRecent

    override fun hasAudio(): Boolean = true

    override fun shouldShowNameOnPreview(): Boolean = true
}
