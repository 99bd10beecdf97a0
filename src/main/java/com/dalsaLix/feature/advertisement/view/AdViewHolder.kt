/*
 * Wraps either a CAS native view or an own-ad view, and tells whether it can show a given ad.
 */
package com.dalsaLix.feature.advertisement.view

import android.view.ViewGroup

import com.velvovik.sdk.nativead.CASNativeView
import com.dalsaLix.feature.advertisement.data.AdHolder

data class AdViewHolder(
    val casAdView: CASNativeView? = null,
    val ownAdView: OwnAdView? = null,
) {
    /**
     * The CAS view wins if both are set. With neither set, requireNotNull(null) throws
     * IllegalArgumentException.
     */
    val adView
        get(): ViewGroup = when {
            casAdView != null -> casAdView
            ownAdView != null -> ownAdView
            else -> requireNotNull(null)
        }

    /**
     * A holder fits ads with native content only if it has a CAS view, and all other ads only if
     * it has an own-ad view.
     */
    fun isCompatibleWith(adHolder: AdHolder): Boolean = when {
        adHolder.casNativeContent != null -> casAdView != null
        else -> ownAdView != null
    }
}
