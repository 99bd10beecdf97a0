/*
 * Adapts stored AdvertisementData to AdAssets, reading every field once at construction. The MIME
 * type picks where the media URL goes: an image/ type fills image, a video/ type fills media, and
 * any other type leaves both null. The logo URL and thumb are always exposed as favicon. Equality
 * and hashing depend only on data.
 */
package com.dalsaLix.feature.advertisement.data

import com.dalsaLix.feature.advertisement.mapping.toAdLocalizedString
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.storage.domain.model.advertisement.AdvertisementData

import org.telegram.messenger.R

class OwnAdAssets(
    val data: AdvertisementData,
) : AdAssets {

    override val body: String? = data.description

    override val callToAction: String? = data.button.toAdLocalizedString()

    override val domain: String? = data.domain

    /**
     * Settable only inside this class and never assigned here, so it stays null; AdHolder then
     * relies on favicon for the icon.
     */
    override var icon: Any? = null
        private set

    private val logo = OwnAdImage(
        url = data.logoUrl,
        thumb = data.logoThumb
    )

    /**
     * For example "image/png" gives an image built from mediaUrl and mediaThumb, while media stays
     * null.
     */
    private val _image: OwnAdImage? = data
        .takeIf {
            it.mimeType.startsWith("image/")
        }?.let {
            OwnAdImage(
                url = it.mediaUrl,
                thumb = it.mediaThumb
            )
        }

    private val _media: OwnAdMedia? = data
        .takeIf {
            it.mimeType.startsWith("video/")
        }?.let {
            OwnAdMedia(
                path = it.mediaUrl,
                thumb = it.mediaThumb
            )
        }

    override val image: OwnAdImage? = _image

    override val media: OwnAdMedia? = _media

    val favicon: OwnAdImage = logo

    override val title: String? = data.title

    /**
     * ageLabel takes the sponsored slot when present; age itself stays null.
     */
    override val sponsored: String? = data.ageLabel ?: forkString(R.string.fork_own_ads_label)

    override val isFeedbackAvailable: Boolean = true

    override var isFeedbackAvailableForProvider: Boolean = false
        private set

    override var warning: String? = null
        private set

    override var age: String? = null
        private set

    private val rawTitle: String? = data.title

    private val rawBody: String? = data.description

    override val rawDomain: String? = data.domain

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OwnAdAssets) return false

        if (data != other.data) return false

        return true
    }

    override fun hashCode(): Int {
        return data.hashCode()
    }

    override fun toString(): String {
        return "OwnAdAssets(data=$data)"
    }

    override var price: String? = null
        private set
}
