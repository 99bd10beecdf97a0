/*
 * Builds the view holder for one ad: a CAS native view when the ad carries native content,
 * otherwise an own-ad view. For own ads it also places a single media child into the given
 * container, an image or a video depending on what the ad has. The stories placement changes how
 * that media behaves.
 */
package com.dalsaLix.feature.advertisement.factory

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout

import com.dalsaLix.feature.advertisement.data.AdHolder
import com.dalsaLix.feature.advertisement.view.AdViewHolder
import com.dalsaLix.feature.advertisement.view.ForkCasNativeView
import com.dalsaLix.feature.advertisement.view.OwnAdView
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement

internal fun provideAdViewHolder(
    context: Context,
    adHolder: AdHolder,
    adPlacement: AdPlacement,
    mediaContainer: FrameLayout,
) = when {
    adHolder.casNativeContent != null -> AdViewHolder(
        casAdView = ForkCasNativeView(context)
    )

    else -> {
        AdViewHolder(
            ownAdView = OwnAdView(context)
        ).also { holder ->
            val mediaParam = mediaContainer.layoutParams as FrameLayout.LayoutParams
            // The same params object is assigned back, so the height set below for stories goes
            // into the container's own params.
            mediaContainer.layoutParams = mediaParam

            // Image is checked before video. An own ad with neither, or a null own ad, gets no
            // media child.
            when {
                adHolder.ownAd?.hasImage() == true -> {
                    // Only stories stretch the image container to full height. Other placements
                    // keep the height it already had.
                    if (adPlacement == AdPlacement.STORIES) {
                        mediaParam.height = ViewGroup.LayoutParams.MATCH_PARENT
                    }
                    holder.ownAdView?.setupMediaImageView(mediaContainer)
                }

                adHolder.ownAd?.hasVideo() == true -> {
                    // Audio is enabled only for stories. Every other placement prepares the video
                    // with audio off.
                    val isAudioEnabled = adPlacement == AdPlacement.STORIES
                    holder.ownAdView?.setupMediaVideoView(
                        parent = mediaContainer,
                        audioEnabled = isAudioEnabled,
                    )
                }
            }
        }
    }
}
