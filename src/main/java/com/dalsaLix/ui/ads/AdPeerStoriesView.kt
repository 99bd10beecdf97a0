package com.dalsaLix.ui.ads

// The stories page that shows an ad, with the members
// that AdWrapperPeerStoriesView and AdsStoriesHelper call. The messenger's stories viewer that
// pages through it (see README); the page lays out the ad's texts, media and options icon.

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dalsaLix.feature.advertisement.data.AdHolder
import com.dalsaLix.feature.advertisement.factory.provideAdViewHolder
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import org.telegram.messenger.R
import org.telegram.ui.Components.LayoutHelper

class AdPeerStoriesView(context: Context) : FrameLayout(context) {

    private val mediaContainer = FrameLayout(context)
    private val titleTextView = TextView(context).apply { setTextColor(Color.WHITE); textSize = 17f }
    private val bodyTextView = TextView(context).apply { setTextColor(Color.WHITE); textSize = 14f }
    private val sponsoredTextView = TextView(context).apply { setTextColor(Color.LTGRAY); textSize = 12f }
    private val actionButton = Button(context)

    val optionsIconView = ImageView(context).apply { setImageResource(R.drawable.media_more) }

    init {
        setBackgroundColor(Color.BLACK)
        addView(mediaContainer, LayoutHelper.createFrame(-1, -1f))
        val texts = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(sponsoredTextView)
            addView(titleTextView)
            addView(bodyTextView)
            addView(actionButton)
        }
        addView(texts, LayoutHelper.createFrame(-1, -2f, Gravity.BOTTOM, 16f, 0f, 16f, 24f))
        addView(optionsIconView, LayoutHelper.createFrame(48, 48f, Gravity.TOP or Gravity.END, 0f, 16f, 8f, 0f))
    }

    /** Builds the ad's native view over this page's views and puts it under [parent]. */
    fun createAdViewContainer(adHolder: AdHolder, parent: ViewGroup): AdViewContainer {
        val holder = provideAdViewHolder(context, adHolder, AdPlacement.STORIES, mediaContainer)
        (this.parent as? ViewGroup)?.removeView(this)
        holder.adView.addView(this, LayoutHelper.createFrame(-1, -1f))
        parent.addView(holder.adView, LayoutHelper.createFrame(-1, -1f))
        return AdViewContainer(
            adView = holder,
            ageTextView = null,
            mediaView = null,
            callToActionButton = actionButton,
            domainTextView = null,
            faviconImageView = null,
            feedbackImageView = optionsIconView,
            casChoicesView = null,
            sponsoredTextView = sponsoredTextView,
            titleTextView = titleTextView,
            bodyTextView = bodyTextView,
            warningTextView = null,
            priceTextView = null,
            appIconImageView = null,
        )
    }

    /** Hides what the ad has nothing for. */
    fun fixViewIfNeeded(adHolder: AdHolder) {
        actionButton.visibility = if (adHolder.adAssets.callToAction.isNullOrEmpty()) GONE else VISIBLE
        bodyTextView.visibility = if (adHolder.adAssets.body.isNullOrEmpty()) GONE else VISIBLE
    }

    /** The page opens no popup of its own (the options icon's click does), so no touch is taken. */
    fun consumePopupDismissTouch(ev: MotionEvent): Boolean = false

    /** The ad's options are what the renderer put on the options icon's click. */
    fun openOptionsMenu() {
        optionsIconView.performClick()
    }
}
