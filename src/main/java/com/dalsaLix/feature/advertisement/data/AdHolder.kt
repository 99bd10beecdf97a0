/*
 * Wraps one advertisement, either a CAS native ad (content plus optional content info) or an
 * OwnAd, behind a single AdAssets view built once at construction. When both sources are passed,
 * ownAd wins for adAssets, provider and priceCpm, while the CAS content still drives the media,
 * install, expiry and Maticoo flags. The flags are computed on each read, so isExpired can change
 * over time. Equality compares all three constructor values, whereas isSameAd checks CAS content
 * by reference.
 */
package com.dalsaLix.feature.advertisement.data

import androidx.annotation.StringRes

import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.nativead.NativeAdContent
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.manager.ads.AdCpm
import com.dalsaLix.manager.ads.cas.MaticooCampaign
import com.dalsaLix.storage.domain.model.advertisement.AdsProvider

import org.telegram.messenger.R

class AdHolder(
    val casNativeContent: NativeAdContent? = null,
    val casContentInfo: AdContentInfo? = null,
    val ownAd: OwnAd? = null,
) {

    /**
     * At least one of ownAd or casNativeContent must be non-null; otherwise initializing this
     * property throws IllegalStateException and construction fails.
     */
    val adAssets: AdAssets = when {
        ownAd != null -> ownAd.assets
        casNativeContent != null -> getCasAdAssets(casNativeContent, casContentInfo)
        else -> error("AdHolder must be constructed with casNativeContent or ownAd")
    }

    /**
     * Own ads carry their own provider; every CAS ad reports AdsProviderCas.
     */
    val provider: AdsProvider?
        get() = when {
            ownAd != null -> ownAd.provider
            casNativeContent != null -> AdsProvider.AdsProviderCas
            else -> null
        }

    val isThirdPartyAd: Boolean
        get() = casNativeContent != null

    val priceCpm: Double?
        get() = when {
            ownAd != null -> ownAd.assets.data.priceCpm

            // Revenue that is NaN or infinite yields null instead of a CPM; for example NaN gives
            // null, while a finite value goes through AdCpm.perImpressionToCpm.
            casContentInfo != null -> {
                casContentInfo.revenue.takeIf { it.isFinite() }?.let(AdCpm::perImpressionToCpm)
            }

            else -> null
        }

    /**
     * Falls back to 0f when there is no ratio, a non-positive one or a non-finite one; for example
     * -1f or NaN become 0f, while 1.5f stays 1.5f.
     */
    val mediaAspectRatio: Float
        get() = casNativeContent?.mediaContentAspectRatio?.takeIf { it > 0f && it.isFinite() } ?: 0f

    val hasMediaCreative: Boolean
        get() = when {
            // CAS flags decide whenever CAS content is present, even if adAssets came from ownAd;
            // otherwise an own ad counts as having media when its MIME type gave it an image or a
            // video.
            casNativeContent != null -> {
                casNativeContent.hasVideoContent || casNativeContent.hasImageContent
            }

            else -> adAssets.media != null || adAssets.image != null
        }

    /**
     * True only for own ads whose favicon URL is non-blank; CAS ads always give false.
     */
    val hasOwnLogo: Boolean
        get() = !ownAd?.assets?.favicon?.url.isNullOrBlank()

    /**
     * OwnAdAssets never sets its icon, so for own ads this reduces to hasOwnLogo.
     */
    val hasIcon: Boolean
        get() = adAssets.icon != null || hasOwnLogo

    /**
     * Mirrors isThirdPartyAd: true exactly when CAS content is present.
     */
    val isManualCheckExpired: Boolean
        get() = casNativeContent != null

    /**
     * Any store name, star rating or icon on CAS content marks it as an app-install ad; own ads
     * are never app-install.
     */
    val isAppInstall: Boolean
        get() = casNativeContent?.let { ad ->
            !ad.store.isNullOrBlank() ||
                    ad.starRating != null ||
                    ad.icon != null ||
                    ad.iconUri != null
        } ?: false

    /**
     * Besides the SDK's own expiry flag, Maticoo-sourced ads are checked with
     * MaticooCampaign.isSpent against the current wall-clock time, so the result can flip between
     * reads.
     */
    val isExpired: Boolean
        get() = casNativeContent?.let { ad ->
            ad.isExpired || (isMaticoo && MaticooCampaign.isSpent(ad, System.currentTimeMillis()))
        } ?: false

    val registersViewsOnce: Boolean
        get() = isMaticoo

    /**
     * Case-insensitive substring match on the CAS source name; a missing info or source name
     * counts as not Maticoo.
     */
    private val isMaticoo: Boolean
        get() = casContentInfo?.sourceName?.contains("Maticoo", ignoreCase = true) == true

    /**
     * CAS ads match only the very same content instance, while own ads compare by OwnAd equality,
     * that is assets data and provider.
     */
    fun isSameAd(other: AdHolder): Boolean =
        when {
            casNativeContent != null -> casNativeContent === other.casNativeContent
            ownAd != null -> ownAd == other.ownAd
            else -> false
        }

    /**
     * Reads isExpired, so the text can differ between calls for Maticoo ads.
     */
    override fun toString(): String =
        "AdHolder(" +
                "provider=${provider?.rawName} " +
                "casSource=${casContentInfo?.sourceName} " +
                "title=${adAssets.title} " +
                "body=${adAssets.body} " +
                "callToAction=${adAssets.callToAction} " +
                "domain=${adAssets.domain} " +
                "warning=${adAssets.warning} " +
                "isAppInstall=$isAppInstall " +
                "isFeedbackAvailable=${adAssets.isFeedbackAvailable}" +
                ") isExpired=${isExpired}"

    /** Returns value when it is non-empty, otherwise falls back to a localized placeholder. */
    private fun String?.orPlaceholder(@StringRes placeholderResId: Int): String =
        takeUnless { it.isNullOrEmpty() } ?: forkString(placeholderResId)

    /**
     * Reads every CAS field once, when AdHolder is constructed, and never re-reads it. An empty
     * headline, body or advertiser becomes a localized placeholder, whereas callToAction stays as
     * given, possibly null.
     */
    private fun getCasAdAssets(
        content: NativeAdContent,
        info: AdContentInfo?,
    ): AdAssets = object : AdAssets {

        override val isFeedbackAvailable: Boolean = true

        // Provider feedback depends on whether the CAS content carries AdChoices.
        override val isFeedbackAvailableForProvider: Boolean = content.hasAdChoices

        // A whitespace-only body is not empty, so it is kept rather than replaced by the
        // placeholder.
        override val body: String? = content.body
            .orPlaceholder(R.string.fork_ad_empty_description_placeholder)

        override val callToAction: String? = content.callToAction

        override val domain: String? = content.advertiser
            .orPlaceholder(R.string.fork_ads_domain_placeholder)

        // Icon URI is used only when it has a non-empty path
        override val icon: Any? = content.icon ?: content.iconUri?.takeIf { !it.path.isNullOrEmpty() }

        // Media is offered only when the SDK reports video or image content, preferring mediaImage
        // over mediaImageUri.
        override val media: Any? =
            if (content.hasVideoContent || content.hasImageContent) {
                content.mediaImage ?: content.mediaImageUri
            } else {
                null
            }

        override val image: Any? = null

        override val price: String? = content.price

        private val rating: Float? = content.starRating?.toFloat()

        private val reviewCount: String? = content.reviewCount

        override val sponsored: String? = content.adLabel

        override val age: String? = null

        // Declared non-null because orPlaceholder always returns a String.
        override val title: String = content.headline
            .orPlaceholder(R.string.fork_ads_title_placeholder)

        override val warning: String? = null

        private val rawTitle: String? = content.headline

        private val rawBody: String? = content.body

        override val rawDomain: String? = content.advertiser
    }

    /**
     * Compares the CAS content by equals, not by reference as isSameAd does.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AdHolder) return false

        if (casNativeContent != other.casNativeContent) return false
        if (casContentInfo != other.casContentInfo) return false
        if (ownAd != other.ownAd) return false

        return true
    }

    /**
     * Constant true for every holder.
     */
    val shouldAddRootView: Boolean
        get() = true

    /**
     * Combines the same three fields as equals with the usual 31 multiplier, counting null as 0,
     * so equal holders hash alike.
     */
    override fun hashCode(): Int {
        var result = casNativeContent?.hashCode() ?: 0
        result = 31 * result + (casContentInfo?.hashCode() ?: 0)
        result = 31 * result + (ownAd?.hashCode() ?: 0)
        return result
    }
}
