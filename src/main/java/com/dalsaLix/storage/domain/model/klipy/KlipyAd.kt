/*
 * Lets an ad sit among memes as an IKlipyMeme: only html and size carry data, the other members
 * return fixed empty or false values.
 */
package com.dalsaLix.storage.domain.model.klipy

data class KlipyAd(
    val html: String,
    val width: Int,
    val height: Int
) : IKlipyMeme {

    override val memeId: String get() = ""

    override val memeName: String get() = ""

    override val url: String get() = ""

    override val memeEncodedThumb: String? get() = null

    override val fileExtension: String get() = ""

    /**
     * Preview size comes straight from the ad's non-null dimensions.
     */
    override val previewWidth: Int get() = width

    override val previewHeight: Int get() = height

    override val isMemeRecent: Boolean get() = false

    override fun hasAudio(): Boolean = false

    override fun shouldShowNameOnPreview(): Boolean = false
}
