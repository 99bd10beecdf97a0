/*
 * Holds an own ad's media views, each created lazily in a caller-supplied container.
 */
package com.dalsaLix.feature.advertisement.view

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView

import org.telegram.ui.Components.LayoutHelper

class OwnAdView(context: Context) : FrameLayout(context) {

    var mediaImageView: AppCompatImageView? = null
    var mediaVideoView: AdVideoView? = null

    /**
     * Creates the image view only once. It is added to the given parent, not to this view, filling
     * it completely.
     */
    fun setupMediaImageView(parent: FrameLayout) {
        if (mediaImageView == null) {
            mediaImageView = AppCompatImageView(context).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                parent.addView(this, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
        }
    }

    /**
     * Creates the video view only once. The audioEnabled value applies only at that creation, and
     * later calls with a different value change nothing.
     */
    fun setupMediaVideoView(parent: FrameLayout, audioEnabled: Boolean) {
        if (mediaVideoView == null) {
            mediaVideoView = AdVideoView(context).apply {
                setAudioEnabled(audioEnabled)
                parent.addView(this, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
        }
    }
}
