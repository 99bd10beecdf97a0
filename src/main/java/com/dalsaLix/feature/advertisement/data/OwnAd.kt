/*
 * Pairs own-ad assets with the provider that supplied them, compares instances by both values, and
 * reports the media kind from the MIME type prefix.
 */
package com.dalsaLix.feature.advertisement.data

import com.dalsaLix.storage.domain.model.advertisement.AdsProvider

class OwnAd(val assets: OwnAdAssets, val provider: AdsProvider) {

    /**
     * A type such as "video/mp4" counts as video; the prefix match is case-sensitive.
     */
    fun hasVideo() = assets.data.mimeType.startsWith("video/")

    fun hasImage() = assets.data.mimeType.startsWith("image/")

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OwnAd) return false

        if (assets != other.assets) return false
        if (provider != other.provider) return false

        return true
    }

    override fun hashCode(): Int {
        var result = assets.hashCode()
        result = 31 * result + provider.hashCode()
        return result
    }

    override fun toString(): String {
        return "OwnAd(assets=$assets, provider=$provider)"
    }
}
