/*
 * Bundles an ad holder with the views of one native ad layout, each nullable so a layout can leave
 * any of them out. Mutable body fields carry per-ad flags and click-forwarding state beside those
 * views.
 */
package com.dalsaLix.ui.ads

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.velvovik.sdk.nativead.CASChoicesView
import com.velvovik.sdk.nativead.CASMediaView
import com.dalsaLix.feature.advertisement.view.AdViewHolder
import com.dalsaLix.manager.MessagesControllerNavigationSource

/**
 * Container to associate AdViewHolder with its views
 */
data class AdViewContainer(
    val adView: AdViewHolder,
    val ageTextView: TextView?,
    val mediaView: CASMediaView?,
    val callToActionButton: Button?,
    val domainTextView: TextView?,
    val faviconImageView: ImageView?,
    val feedbackImageView: ImageView?,
    val casChoicesView: CASChoicesView?,
    val sponsoredTextView: TextView?,
    val titleTextView: TextView?,
    val bodyTextView: TextView?,
    val warningTextView: TextView?,
    val priceTextView: TextView?,
    val appIconImageView: ImageView?
) {
    /**
     * Properties declared in the body are not part of the data class equals, hashCode, copy or
     * toString, so containers with equal views compare equal whatever these flags hold, and a copy
     * starts them at their defaults.
     */
    var isOwnAd: Boolean = false
    var navigationSource: MessagesControllerNavigationSource? = null

    // State used while forwarding clicks to the ad provider.
    var providerForwardTarget: View? = null
    var providerForwardingActive: Boolean = false
    var adChoicesWatchedContainers: List<View> = emptyList()
    var syntheticClickInProgress: Boolean = false
}
