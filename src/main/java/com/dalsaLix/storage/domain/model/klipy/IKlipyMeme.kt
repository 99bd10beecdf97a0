package com.dalsaLix.storage.domain.model.klipy

/** A GIF, clip or ad from the GIF service, as the emoji panel shows it. */
interface IKlipyMeme {
    val memeId: String

    val memeName: String

    val memeEncodedThumb: String?

    val url: String

    val fileExtension: String

    val previewWidth: Int

    val previewHeight: Int

    val isMemeRecent: Boolean

    fun hasAudio(): Boolean

    fun shouldShowNameOnPreview(): Boolean
}
