package com.solrivia.mobile

/** What the publisher starts the SDK with: its app key, privacy settings and custom properties. */
data class InitParams @JvmOverloads constructor(
    val key: String,
    val privacyParams: PrivacyParams? = null,
    val customProps: Map<String, String>? = null,
)

/** The user's privacy choices that ad requests carry. */
@kotlinx.serialization.Serializable
data class PrivacyParams(
    val gdprApplies: Boolean? = null,
    val gdprConsentString: String? = null,
    val ccpaString: String? = null,
    val coppa: Boolean? = null,
) {
    /** These values with [overlay]'s set values laid over them. */
    fun withOverlay(overlay: PrivacyParams?): PrivacyParams = overlay?.let {
        PrivacyParams(
            it.gdprApplies ?: gdprApplies,
            it.gdprConsentString ?: gdprConsentString,
            it.ccpaString ?: ccpaString,
            it.coppa ?: coppa,
        )
    } ?: this
}

/** What a bid token is asked for. */
@kotlinx.serialization.Serializable
data class BidTokenParams(
    val adFormat: String? = null,
    val adSize: com.solrivia.mobile.ads.AdSize? = null,
)

sealed class InitResult

object InitSuccess : InitResult()

data class InitFailure(val error: String) : InitResult()
