/*
 * Builds a floating ad card shown over video, either as a compact horizontal row or as a large
 * vertical layout with a media slot, and routes its taps to the ad network's view and to a host
 * listener. The constructor creates every view once; bind then wraps the card in the provider's ad
 * view, stores the AdViewContainer and attaches the close timer drawable, and onRendered fills
 * empty texts, applies asset-driven visibility and wires provider feedback controls. Touches go
 * first to the badge touch controller, then to child views and a gesture detector whose single tap
 * fires the ad click and whose long press opens an options menu. adHolder, adViewHolder and
 * container stay null until bind runs, so the click and menu paths return early before it.
 * onMeasure caps the card width and, in large format, sizes the media slot so the card stays
 * within a share of the screen height.
 */
package com.dalsaLix.ui.ads

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.SystemClock
import android.text.Layout
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.widget.TextViewCompat

import com.velvovik.sdk.nativead.CASChoicesView
import com.velvovik.sdk.nativead.CASMediaView
import com.dalsaLix.feature.advertisement.data.AdHolder
import com.dalsaLix.feature.advertisement.factory.provideAdViewHolder
import com.dalsaLix.feature.advertisement.view.AdViewHolder
import com.dalsaLix.fork.enums.DialogTranslationType
import com.dalsaLix.fork.enums.ForkPremiumFeatureData
import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.staticCurrentAccount
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.model.translation.TranslationArgs
import com.dalsaLix.storage.data.utils.extentions.unsafeLazy
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.ui.common.SizableWrappedDrawable
import com.dalsaLix.utils.roundCorners
import com.dalsaLix.utils.extentions.common.endEllipsize
import com.dalsaLix.utils.extentions.common.invisible
import com.dalsaLix.utils.extentions.common.removeSelfFromParent
import com.dalsaLix.utils.extentions.common.safeThrottledClick
import com.dalsaLix.utils.extentions.common.setTint
import com.dalsaLix.utils.extentions.common.singleLine
import com.dalsaLix.utils.extentions.common.withMediumTypeface
import com.dalsaLix.utils.helper.AdsPlatformHelper
import com.dalsaLix.utils.helper.ForkPremiumHelper

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.BuildVars
import org.telegram.messenger.LocaleController
import org.telegram.messenger.R
import org.telegram.messenger.video.VideoAds
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.Bulletin
import org.telegram.ui.Components.ItemOptions
import org.telegram.ui.Components.LayoutHelper
import org.telegram.ui.Components.TranslateAlert2
import org.telegram.ui.DarkBlueThemeResourcesProvider
import org.telegram.ui.LaunchActivity

import timber.log.Timber

@SuppressLint("ViewConstructor")
class AdVideoOverlayView(
    context: Context,
    resourcesProvider: Theme.ResourcesProvider?,
    private val isLargeFormat: Boolean,
    private val listener: Listener,
) : Bulletin.Layout(context, resourcesProvider),
    AdOptionsBadgeTouchDelegate {

    /**
     * Callbacks to the host: a card tap that reached an ad, a close tap allowed by the close
     * drawable, and the options menu opening and closing, reported in pairs by showMenu and the
     * menu's dismiss handler.
     */
    interface Listener {
        fun onAdClicked(holder: AdHolder)
        fun onCloseClicked()
        fun onMenuShown()
        fun onMenuHidden()
    }

    private val mediaContainer: CASMediaView
    private val mediaFrame: RoundedMediaFrame
    private val mediaSlot: FrameLayout
    private val iconView: AdIconImageView
    private val titleTextView: TextView
    private val linearOptions: LinearLayout
    private val sponsoredTextView: TextView
    private val ageTextView: TextView
    private val feedbackImageView: ImageViewWithForbiddenSetImageBitmap
    private val casChoicesView: CASChoicesView
    private val feedbackContainer: FrameLayout
    private val optionsViewGroup: FrameLayout
    private val bodyFrame: InlineIconFrame
    private val bodyTextView: FirstLineIndentTextView
    private val warningTextView: FirstLineIndentTextView
    private val priceTextView: TextView
    private val domainTextView: TextView
    private val actionButton: Button
    private val closeButton: ImageView

    /**
     * Inner row or column holding every card view; bind moves it into the provider's ad view, so
     * it is only attached after bind.
     */
    private val content: CardContent

    /**
     * Lazy because the property initializer runs before init, when content, linearOptions and the
     * badge views are still unassigned; the first use at the end of init comes after all of them
     * are set.
     */
    private val badgeDelegate by unsafeLazy {
        AdOptionsBadgeUiDelegate(
            rootView = content,
            linearOptions = linearOptions,
            sponsoredTextView = sponsoredTextView,
            ageTextView = ageTextView,
            feedbackImageView = feedbackContainer,
            optionsViewGroup = optionsViewGroup,
            bubbleAnchor = feedbackImageView
        )
    }

    /**
     * Receives each touch before children do and calls back into this view through the
     * AdOptionsBadgeTouchDelegate methods below.
     */
    private val badgeTouchController = AdOptionsBadgeTouchController(
        context = context,
        delegate = this
    )
    private val gestureDetector = GestureDetector(context, CardGestureListener())

    /**
     * Set only by bind; null means no ad is bound, which makes the touch, provider and menu paths
     * return early.
     */
    var container: AdViewContainer? = null
        private set

    private var adViewHolder: AdViewHolder? = null
    private var adHolder: AdHolder? = null
    private var closeDrawable: VideoAds.CloseDrawable? = null
    /**
     * Null until placeIcon first runs, so the first call always places the icon; afterwards it
     * records whether the icon sits in the media square.
     */
    private var isIconInSquare: Boolean? = null

    /**
     * Scratch objects reused on every touch check to avoid allocating per event; isInside and
     * findClickableChild both overwrite hitRect.
     */
    private val hitRect = Rect()
    private val screenLocation = IntArray(2)
    private val windowLocation = IntArray(2)
    /**
     * Holds the open options menu so dismissMenu and the show guard can reach it; cleared on
     * dismiss only when it is still the same menu.
     */
    private var popupMenu: ItemOptions? = null

    init {
        val textColor = getThemedColor(Theme.key_undo_infoColor)
        val accentColor = getThemedColor(Theme.key_featuredStickers_addButton)
        // Large format uses a 12dp body and price size, compact uses 13dp.
        val bodyTextSize = if (isLargeFormat) 12f else 13f
        val priceTextSize = if (isLargeFormat) 12f else 13f

        setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8))

        // Orientation follows format: vertical stacks media above the text row, horizontal puts a
        // 52dp media square beside the text column.
        content = CardContent(context).apply {
            orientation = if (isLargeFormat) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            setPadding(dpToPx(11), dpToPx(8), dpToPx(8), dpToPx(8))
        }

        mediaContainer = CASMediaView(context).apply {
            // Large media is letterboxed on a translucent black backdrop that scheduleMediaWash
            // may later replace, while compact media is cropped to fill its square.
            if (isLargeFormat) {
                imageScaleType = ImageView.ScaleType.FIT_CENTER
                background = ColorDrawable(Theme.multAlpha(Color.BLACK, 0.3f))
            } else {
                imageScaleType = ImageView.ScaleType.CENTER_CROP
                background = adMediaPlaceholder(context, dpToPx(8f))
            }
            roundCorners(8f)
        }
        mediaFrame = RoundedMediaFrame(context).apply {
            cornerRadiusPx = dpToPx(8f).toFloat()
            addView(mediaContainer, LayoutHelper.createFrame(-1, -1f))
        }
        mediaSlot = FrameLayout(context).apply {
            addView(mediaFrame, LayoutHelper.createFrame(-1, -1f))
        }
        iconView = AdIconImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
        }

        val contentColumn = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }

        val headerRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        contentColumn.addView(headerRow, customLinearParams(-2, -2))

        titleTextView = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            withMediumTypeface()
            singleLine()
            endEllipsize()
            setTextColor(textColor)
            if (isLargeFormat) {
                TextViewCompat.setLineHeight(this, dpToPx(20))
            }
        }
        // Weight 1 lets the title take the free width and ellipsize, leaving the options badge at
        // its own width.
        headerRow.addView(titleTextView, customLinearParams(-2, -2, 1f, Gravity.CENTER_VERTICAL, end = 4))

        linearOptions = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        headerRow.addView(linearOptions, customLinearParams(-2, 16, gravity = Gravity.CENTER_VERTICAL))

        sponsoredTextView = AdSponsoredTextViewWithPlaceholder(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11f)
            withMediumTypeface()
            singleLine()
            endEllipsize()
            includeFontPadding = false
            // Width cap of 144dp keeps a long sponsored label from squeezing the title out of the
            // header row.
            setMaxWidth(dpToPx(144))
            setTextColor(accentColor)
        }
        linearOptions.addView(sponsoredTextView, customLinearParams(-2, -2))

        ageTextView = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11f)
            withMediumTypeface()
            singleLine()
            endEllipsize()
            includeFontPadding = false
            setTextColor(accentColor)
        }
        // Age label has a fixed 36dp width rather than wrapping its text.
        linearOptions.addView(ageTextView, customLinearParams(36, -2))

        feedbackImageView = ImageViewWithForbiddenSetImageBitmap(context).apply {
            setTint(accentColor)
        }
        casChoicesView = CASChoicesView(context)
        // The CAS choices view sits under the visible feedback icon in the same frame, both
        // filling the 11dp square, so the icon draws on top of the hidden network control.
        feedbackContainer = FrameLayout(context).apply {
            addView(createHiddenCasChoicesWrapper(context, casChoicesView), LayoutHelper.createFrame(-1, -1f))
            addView(feedbackImageView, LayoutHelper.createFrame(-1, -1f))
        }
        linearOptions.addView(feedbackContainer, customLinearParams(11, 11, gravity = Gravity.CENTER_VERTICAL))

        // Invisible, not gone, so it still takes space in linearOptions; applyAssetsLayout keeps
        // it invisible on every layout pass.
        optionsViewGroup = FrameLayout(context).apply {
            setBackgroundColor(Color.TRANSPARENT)
            invisible()
        }
        linearOptions.addView(optionsViewGroup)

        val bodyRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        contentColumn.addView(bodyRow, customLinearParams(-1, -2))

        // Body and warning texts share size and the two-line limit; only their colours differ,
        // with the warning at 60% alpha.
        fun createBodyTextView(): FirstLineIndentTextView {
            return FirstLineIndentTextView(context).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, bodyTextSize)
                applyBodyLines(this)
            }
        }
        bodyFrame = InlineIconFrame(context)
        bodyTextView = createBodyTextView().apply {
            setTextColor(textColor)
        }
        warningTextView = createBodyTextView().apply {
            setTextColor(Theme.multAlpha(textColor, 0.6f))
        }
        // Both texts fill the same frame; applyAssetsLayout shows exactly one of them, the warning
        // whenever it is non-empty.
        bodyFrame.addView(bodyTextView, LayoutHelper.createFrame(-1, -2f))
        bodyFrame.addView(warningTextView, LayoutHelper.createFrame(-1, -2f))
        // Zero width with weight 1 gives the body the space left after the price view, with 8dp
        // before it.
        bodyRow.addView(bodyFrame, customLinearParams(0, -2, 1f, end = 8))

        priceTextView = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, priceTextSize)
            singleLine()
            setTextColor(textColor)
        }
        bodyRow.addView(priceTextView, customLinearParams(-2, -2, gravity = Gravity.TOP or Gravity.END))

        val footRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        contentColumn.addView(footRow, customLinearParams(-1, -2))

        domainTextView = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
            singleLine()
            endEllipsize()
            setMaxWidth(dpToPx(240))
            setTextColor(Theme.multAlpha(textColor, 0.6f))
            TextViewCompat.setLineHeight(this, dpToPx(18))
        }
        footRow.addView(domainTextView, customLinearParams(-2, -2, gravity = Gravity.CENTER_VERTICAL))

        // Minimum sizes, padding and background are cleared so the button sizes to its text plus
        // the trailing arrow and fits its 18dp or 20dp row height.
        actionButton = Button(context).apply {
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            isAllCaps = false
            setPadding(0, 0, 0, 0)
            minWidth = 0
            minHeight = 0
            minimumWidth = 0
            minimumHeight = 0
            includeFontPadding = false
            compoundDrawablePadding = dpToPx(4)
            setBackgroundColor(Color.TRANSPARENT)
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
            setTextColor(accentColor)
            singleLine()
            endEllipsize()
            TextViewCompat.setLineHeight(this, dpToPx(18))
            setCompoundDrawablesRelativeWithIntrinsicBounds(
                null, null, createActionArrow(accentColor), null
            )
        }
        // Zero width with weight 1 lets the button fill the foot row after the domain text, with
        // its text pushed to the end.
        footRow.addView(
            actionButton,
            customLinearParams(
                0,
                if (isLargeFormat) 18 else 20,
                1f,
                Gravity.END or Gravity.CENTER_VERTICAL,
                start = 8
            )
        )

        closeButton = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER
            background = Theme.createSelectorDrawable(
                Theme.multAlpha(accentColor, 0.15f),
                7
            )
            contentDescription = telegramString(R.string.Close)
            // Taps are ignored until the close drawable reports its cross as available, so the
            // card cannot be closed early through this button.
            setOnClickListener {
                if (closeDrawable?.isCrossAvailable() == true) {
                    listener.onCloseClicked()
                }
            }
        }

        // Large format: media slot on top at zero height, later set in onMeasure, then a row of
        // 30dp icon, text column and close button; the negative margins pull the close button into
        // the corner.
        if (isLargeFormat) {
            content.addView(mediaSlot, customLinearParams(-1, 0, bottom = 8))

            val bottomRow = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
            }
            content.addView(bottomRow, customLinearParams(-1, -2))

            iconView.roundCorners(4f)
            bottomRow.addView(
                iconView,
                customLinearParams(30, 30, gravity = Gravity.TOP, top = 2)
            )

            bottomRow.addView(
                contentColumn,
                customLinearParams(0, -2, 1f, gravity = Gravity.TOP, start = 10)
            )

            bottomRow.addView(
                closeButton,
                customLinearParams(32, 32, gravity = Gravity.TOP, start = 4, top = -4, end = -4)
            )
        } else {
            // Compact format: a 52dp media square, the text column and a vertically centred close
            // button in one row.
            content.addView(mediaSlot, customLinearParams(52, 52, gravity = Gravity.CENTER_VERTICAL))

            content.addView(
                contentColumn,
                customLinearParams(0, -2, 1f, gravity = Gravity.TOP, start = 13)
            )

            content.addView(
                closeButton,
                customLinearParams(32, 32, gravity = Gravity.CENTER_VERTICAL, start = 4)
            )
        }

        // Runs last in init, which is the first access of badgeDelegate, after every view it
        // references exists.
        badgeDelegate.updateBadgePaintColor(accentColor, 0.2f)
        // Direction follows the app locale, and START alignment below lets each text flip sides
        // with it.
        content.layoutDirection =
            if (LocaleController.isRTL) LAYOUT_DIRECTION_RTL else LAYOUT_DIRECTION_LTR
        listOf(titleTextView, bodyTextView, warningTextView, priceTextView, domainTextView)
            .forEach { view ->
                view.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                view.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            }
    }

    fun getAdHolder(): AdHolder? = adHolder

    /**
     * Called after the ad network renders into the bound views; bind must already have run for
     * adViewHolder and container to be set. Texts are only filled when still empty, so values set
     * during rendering win over the placeholder and the title asset.
     */
    fun onRendered(adHolder: AdHolder) {
        if (titleTextView.text.isNullOrEmpty()) {
            titleTextView.text = adHolder.adAssets.title
        }
        if (bodyTextView.text.isNullOrEmpty()) {
            bodyTextView.text = forkString(R.string.fork_ad_empty_description_placeholder)
        }

        // Must run before the media check below, since in large format it decides whether
        // mediaSlot is visible.
        applyAssetsLayout(adHolder)

        if (isLargeFormat && mediaSlot.visibility == VISIBLE) {
            scheduleMediaWash(adHolder)
        }

        if (adHolder.isThirdPartyAd) {
            loadAppIconIfMissing(iconView, adHolder)
            adViewHolder?.let { viewHolder ->
                if (BuildVars.LOGS_ENABLED) {
                    printViewHierarchy(viewHolder.adView)
                }

                viewHolder.fixFeedbackIcon()
                // Looks up the provider's own options icon inside its ad view; when found, the
                // touch controller can forward badge taps to it instead of showing the fallback
                // menu.
                val forwardTarget = viewHolder.adView.findViewById<ImageView?>(org.telegram.messenger.R.id.ad_options_iv)

                if (forwardTarget != null) {
                    // Alpha of 0.02 on the icon and its parent hides them on screen while keeping
                    // them laid out and able to receive the forwarded taps.
                    forwardTarget.alpha = 0.02f
                    (forwardTarget.parent as? View)?.alpha = 0.02f
                    container?.providerForwardTarget = forwardTarget
                    container?.providerForwardingActive = true
                }

                // For this network the second child of the ad view is its feedback icon: it is
                // hidden and taps on the card's own feedback icon are relayed to it.
                if (viewHolder.isTarget()) {
                    val feedbackImageView =
                        viewHolder.adView.getChildAt(1) as? ImageView
                    if (feedbackImageView != null) {
                        feedbackImageView.invisible()
                        this.feedbackImageView.safeThrottledClick {
                            feedbackImageView.performClick()
                        }
                    }
                }

                // Same relay for this network, using the second child of the ad view as the
                // options target without hiding it.
                if (viewHolder.isVungle()) {
                    fixVungleView(viewHolder.adView)
                    viewHolder.adView.getChildAt(1)?.let { optionsView ->
                        feedbackImageView.safeThrottledClick {
                            optionsView.performClick()
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets every asset-driven visibility; called from bind and again from onRendered, so it must
     * produce the same result when repeated.
     */
    private fun applyAssetsLayout(holder: AdHolder) {
        val assets = holder.adAssets

        optionsViewGroup.invisible()

        if (isLargeFormat) {
            // Large format shows or hides the whole media slot; compact format keeps the slot and
            // decides whether the icon moves into it.
            val showMedia = needsMediaSquare(holder, mediaContainer)
            mediaSlot.visibility = if (showMedia) VISIBLE else GONE
        } else {
            val iconInSquare = isIconInMediaSquare(holder, mediaContainer)
            placeIcon(iconInSquare, holder.isThirdPartyAd)
            mediaFrame.visibility = if (iconInSquare) GONE else VISIBLE
            // Icon shows only if the ad has one and it is in the square, is the ad's own logo, or
            // already holds a drawable worth showing; for example hasIcon true, outside the
            // square, no own logo and an empty drawable leaves it gone.
            iconView.visibility = if (
                holder.hasIcon && (iconInSquare || holder.hasOwnLogo || isIconToShow(iconView.drawable))
            ) VISIBLE else GONE
        }

        feedbackImageView.visibility = if (assets.isFeedbackAvailable) VISIBLE else GONE
        // Price appears only for app-install ads with a non-empty price.
        priceTextView.visibility =
            if (!assets.price.isNullOrEmpty() && holder.isAppInstall) VISIBLE else GONE
        domainTextView.visibility = if (assets.domain.isNullOrEmpty()) GONE else VISIBLE

        val hasWarning = !assets.warning.isNullOrEmpty()
        warningTextView.visibility = if (hasWarning) VISIBLE else GONE
        bodyTextView.visibility = if (hasWarning) GONE else VISIBLE

        // Button stays visible for non-CAS content even without a call-to-action text; for CAS
        // native content it needs a non-empty one.
        val actionButtonVisible = holder.casNativeContent == null || !assets.callToAction.isNullOrEmpty()
        actionButton.visibility = if (actionButtonVisible) VISIBLE else GONE

        fixSponsoredAndAgeLabels(holder, ageTextView, sponsoredTextView, linearOptions)
        // Runs after all visibilities above are set, so the badge layout sees the final label and
        // icon state.
        badgeDelegate.applyLayout(holder)
    }

    /**
     * Binds one ad: stores it, gives the card views fresh ids, lets provideAdViewHolder build the
     * network's ad view around mediaContainer, and nests content inside that view. content can
     * have only one parent, so a second call on the same instance would fail when adding it again.
     */
    fun bind(adHolder: AdHolder, closeSize: Int, closeWidth: Int): AdViewContainer {
        this.adHolder = adHolder
        titleTextView.id = View.generateViewId()
        iconView.id = View.generateViewId()
        mediaContainer.id = View.generateViewId()
        bodyTextView.id = View.generateViewId()
        actionButton.id = View.generateViewId()
        optionsViewGroup.id = View.generateViewId()
        warningTextView.id = View.generateViewId()
        domainTextView.id = View.generateViewId()

        val holderView = provideAdViewHolder(
            context,
            adHolder,
            AdPlacement.VIDEO_OVERLAY,
            mediaContainer
        ).also { adViewHolder = it }
        // Order gives the hierarchy this → provider ad view → content, so the provider's view
        // encloses every asset view it tracks.
        holderView.adView.addView(
            content,
            LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT.toFloat())
        )

        addView(
            holderView.adView,
            LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT.toFloat())
        )

        // Close drawable is built around closeButton with the caller's size and stroke width;
        // setTimerPaused later drives it.
        closeDrawable = VideoAds.CloseDrawable(
            closeButton,
            closeSize,
            closeWidth,
            0L
        ).apply {
            setColor(getThemedColor(Theme.key_featuredStickers_addButton))
        }
        closeButton.setImageDrawable(closeDrawable)
        iconView.background = ContextCompat.getDrawable(context, R.drawable.fork_ic_ads_42)
        // First layout pass before rendering, so visibility is correct even if onRendered is
        // delayed.
        applyAssetsLayout(adHolder)

        // The returned container is also kept in container for the touch and forwarding code.
        return AdViewContainer(
            holderView,
            ageTextView,
            mediaContainer,
            actionButton,
            domainTextView,
            iconView,
            feedbackImageView,
            casChoicesView,
            sponsoredTextView,
            titleTextView,
            bodyTextView,
            warningTextView,
            priceTextView,
            iconView,
        ).also { container = it }
    }

    fun setTimerPaused(paused: Boolean) {
        closeDrawable?.setPaused(paused)
        // Redraw is requested so the paused or resumed state appears at once.
        closeButton.invalidate()
    }

    fun dismissMenu() {
        // Safe to call with no menu open; also runs on detach.
        popupMenu?.dismiss()
        popupMenu = null
    }

    override fun getAccessibilityText(): CharSequence =
        "${titleTextView.text}.\n${bodyTextView.text}"

    /**
     * Width is clamped to the smaller screen side, so in a 2400x1080 landscape display the card is
     * at most 1080px wide.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val screenHeight = AndroidUtilities.displaySize.y
        val screenWidth = AndroidUtilities.displaySize.x
        val width = min(
            View.MeasureSpec.getSize(widthMeasureSpec),
            min(screenWidth, screenHeight)
        )
        val adjustedWidthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)

        // Only large format with visible media needs the slot height; other cases measure once at
        // the clamped width.
        if (!isLargeFormat || mediaSlot.visibility == GONE) {
            super.onMeasure(adjustedWidthSpec, heightMeasureSpec)
            return
        }

        // Media takes a 16:9 slot, shrunk when the card would exceed 35% of the screen height
        val mediaHeightRatio = 0.8f
        // Integer math before the float factor: inner width 975px gives 975*9/16 = 548, times 0.8
        // = 438.4, stored as 438px.
        val defaultHeight = (
            (width - paddingLeft - paddingRight - content.paddingLeft - content.paddingRight) *
                9 / 16 * mediaHeightRatio
            ).toInt()
        mediaSlot.layoutParams.height = defaultHeight

        super.onMeasure(adjustedWidthSpec, heightMeasureSpec)

        // Second pass only when the first is too tall: with a 2400px screen the cap is 840px; a
        // measured 900px exceeds it by 60, so the slot shrinks to max(72dp, 438 - 60) = 378px at a
        // 3x density.
        val maxHeight = (screenHeight * 0.35f).toInt()
        val exceededHeight = measuredHeight - maxHeight
        if (exceededHeight > 0) {
            mediaSlot.layoutParams.height =
                max(dpToPx(72), defaultHeight - exceededHeight)
            super.onMeasure(adjustedWidthSpec, heightMeasureSpec)
        }
    }

    private fun applyBodyLines(view: TextView) {
        view.maxLines = 2
        view.endEllipsize()
    }

    /**
     * Widths and heights go straight to LayoutHelper.createLinear with its special values such as
     * -1 and -2, while margins are given in dp and converted here; a gravity of 0 leaves the
     * default untouched.
     */
    private fun customLinearParams(
        width: Int,
        height: Int,
        weight: Float = 0f,
        gravity: Int = 0,
        start: Int = 0,
        top: Int = 0,
        end: Int = 0,
        bottom: Int = 0
    ): LinearLayout.LayoutParams {
        return LayoutHelper.createLinear(width, height, weight).apply {
            if (gravity != 0) this.gravity = gravity
            marginStart = dpToPx(start)
            topMargin = dpToPx(top)
            marginEnd = dpToPx(end)
            bottomMargin = dpToPx(bottom)
        }
    }

    private fun isOnCard(event: MotionEvent): Boolean {
        return isInside(adViewHolder?.adView, event)
    }

    private fun isCloseButtonHit(event: MotionEvent): Boolean {
        return isInside(closeButton, event)
    }

    /**
     * Both the view bounds and the touch point are in window coordinates; a view with no visible
     * part counts as a miss.
     */
    private fun isInside(target: View?, event: MotionEvent): Boolean {
        if (target == null || !target.getGlobalVisibleRect(hitRect)) {
            return false
        }
        val point = toWindowPoint(event)
        return hitRect.contains(point.x, point.y)
    }

    /**
     * Converts the raw screen position to window coordinates by removing this view's screen offset
     * and adding back its window offset; for example raw 500 with screen x 40 and window x 0 gives
     * 460.
     */
    private fun toWindowPoint(event: MotionEvent): Point {
        getLocationOnScreen(screenLocation)
        getLocationInWindow(windowLocation)
        return Point(
            event.rawX.toInt() - screenLocation[0] + windowLocation[0],
            event.rawY.toInt() - screenLocation[1] + windowLocation[1]
        )
    }

    /**
     * While the container replays a synthetic click, events take the plain path, so the badge
     * controller and gesture detector do not treat that tap as a new user tap.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (container?.syntheticClickInProgress == true) {
            return super.dispatchTouchEvent(ev)
        }

        if (badgeTouchController.handle(ev)) {
            return true
        }

        // Children get every event first, the detector still sees it, and returning true keeps
        // this view receiving the rest of the gesture even when no child consumed the down.
        super.dispatchTouchEvent(ev)
        gestureDetector.onTouchEvent(ev)
        return true
    }

    override fun onDetachedFromWindow() {
        dismissMenu()
        // Closes any open menu and clears badge touch state so nothing stays pressed or open after
        // the card leaves the window.
        badgeTouchController.reset()
        super.onDetachedFromWindow()
    }

    private fun isTapHandledByChild(event: MotionEvent): Boolean {
        val point = toWindowPoint(event)
        return findClickableChild(this, point.x, point.y) != null
    }

    /**
     * Depth-first search from the topmost child (highest index) down, returning the deepest
     * enabled view with a click listener under the point. The root itself is excluded; hitRect is
     * overwritten during recursion but only read before each descent.
     */
    private fun findClickableChild(root: View, x: Int, y: Int): View? {
        if (!root.isShown || !root.getGlobalVisibleRect(hitRect) || !hitRect.contains(x, y)) {
            return null
        }
        if (root is ViewGroup) {
            for (index in root.childCount - 1 downTo 0) {
                findClickableChild(root.getChildAt(index), x, y)?.let { return it }
            }
        }
        if (root !== this && root.isEnabled && root.hasOnClickListeners()) {
            return root
        }
        return null
    }

    /**
     * A tap that handTapToSoundControl consumes stops here. Otherwise, if no clickable child is
     * under the point, the click is replayed through the root after the current event finishes;
     * the listener is notified in both cases.
     */
    private fun performAdClick(event: MotionEvent) {
        val currentContainer = container ?: return
        val holder = adHolder ?: return
        if (handTapToSoundControl(currentContainer, event)) {
            return
        }
        if (!isTapHandledByChild(event)) {
            post { dispatchAdClickThroughRoot(currentContainer) }
        }
        listener.onAdClicked(holder)
    }

    override fun isBadgeHit(x: Float, y: Float): Boolean {
        return badgeDelegate.isHit(x, y)
    }

    override fun setBadgePressed(pressed: Boolean) {
        badgeDelegate.setPressed(pressed)
    }

    override fun resetBadgePressed() {
        badgeDelegate.resetPressed()
    }

    override fun getFeedbackView(): View? {
        return container?.feedbackImageView
    }

    /**
     * Routing is on when the provider exposes its own feedback, or when onRendered found the
     * provider's options icon and switched forwarding on.
     */
    override fun isProviderRoutingEnabled(): Boolean {
        if (adHolder?.adAssets?.isFeedbackAvailableForProvider == true) {
            return true
        }
        return container?.providerForwardingActive == true
    }

    /**
     * Forwarding mode taps the provider badge target; otherwise the card's feedback view is
     * clicked, and performClick returns true only when a click listener ran. A false result lets
     * the controller fall back to showFallbackMenu.
     */
    override fun attemptProviderMenuClick(): Boolean {
        val currentContainer = container ?: return false
        if (currentContainer.providerForwardingActive) {
            val target = providerBadgeTarget(currentContainer) ?: return false
            return dispatchSyntheticTapHandled(target)
        }

        val holder = adHolder ?: return false
        if (holder.adAssets.isFeedbackAvailableForProvider &&
            currentContainer.feedbackImageView?.performClick() == true
        ) {
            return true
        }
        return false
    }

    override fun showFallbackMenu() {
        showMenu()
    }

    /**
     * Needs adHolder and a grandparent ViewGroup to anchor the menu, and returns silently without
     * them; a menu already shown is not opened twice.
     */
    private fun showMenu() {
        if (popupMenu?.isShown == true) {
            return
        }
        val holder = adHolder ?: return
        val parentView = (parent as? View)?.parent as? ViewGroup ?: return
        val menuResourcesProvider = DarkBlueThemeResourcesProvider()
        val currentFragment = LaunchActivity.getLastFragment()
        val advertiserInfo = holder.ownAd?.assets?.data?.advertiserInfo
        val menu = ItemOptions.makeOptions(parentView, menuResourcesProvider, this, true, false)
            .setSwipebackGravity(true, true)
            .setScaleOut(true)
            .setDimAlpha(0)
            .setDrawScrim(false)
            .setDismissWithButtons(false)

        if (advertiserInfo != null && advertiserInfo.hasInfo()) {
            // The advertiser submenu is built on first selection and reused for later selections
            // within this menu.
            var advertiserSwipeback: ItemOptions? = null
            menu.add(
                R.drawable.msg_channel,
                telegramString(R.string.SponsoredMessageSponsor)
            ) {
                val subMenu = advertiserSwipeback ?: menu.createAdvertiserInfoSwipeback(
                    context,
                    advertiserInfo,
                    resourcesProvider = menuResourcesProvider
                ) { }.also { advertiserSwipeback = it }
                menu.openSwipeback(subMenu)
            }
            menu.addGap()
        }

        // Hiding the ad only opens the premium-required dialog for disabling ads, and only when a
        // current fragment exists.
        menu.add(R.drawable.fork_ic_restrict_24, telegramString(R.string.Hide)) {
            menu.dismiss()
            currentFragment?.let {
                ForkPremiumHelper.showPremiumRequiredDialog(it, ForkPremiumFeatureData.DISABLE_ADS)
            }
        }

        menu.add(R.drawable.msg_translate, forkString(R.string.chat_long_action_translate)) {
            menu.dismiss()
            val textToTranslate = holder.getTextFromAdToTranslate()
            TranslateAlert2.showAlert(
                context,
                currentFragment,
                staticCurrentAccount,
                "",
                "",
                textToTranslate,
                null,
                false,
                null,
                null,
                TranslationArgs(DialogTranslationType.INCOMING, textToTranslate, null),
                null
            )
        }

        // Added only when the ads platform entry is available and a fragment exists to open it
        // from.
        menu.addIf(
            AdsPlatformHelper.isEntryAvailable() && currentFragment != null,
            R.drawable.fork_filter_icon_channel,
            forkString(R.string.ads_platform_context_menu_title)
        ) {
            menu.dismiss()
            if (currentFragment != null) {
                AdsPlatformHelper.open(currentFragment)
            }
        }

        // Only clears popupMenu if it still points at this menu, so dismissing an older menu
        // cannot drop a newer one.
        menu.setOnDismiss {
            if (popupMenu === menu) {
                popupMenu = null
            }
            listener.onMenuHidden()
        }

        popupMenu = menu
        listener.onMenuShown()
        menu.show()
        if (StorageGateway.isLogsEnabled()) {
            Timber.d("Ads VIDEO_OVERLAY menu shown | ad: $holder")
        }
    }

    /**
     * Returns null when the arrow resource is missing, leaving the button without an end drawable;
     * the source is mutated before tinting so the shared drawable keeps its colour.
     */
    private fun createActionArrow(tintColor: Int): SizableWrappedDrawable? {
        val source = ContextCompat.getDrawable(context, R.drawable.fork_message_arrow) ?: return null
        return SizableWrappedDrawable(DrawableCompat.wrap(source.mutate()))
            .apply {
                setBounds(0, 0, dpToPx(6), dpToPx(8))
                DrawableCompat.setTint(this, tintColor)
            }
    }

    /**
     * Moves iconView between the media square, where it fills the slot with 16dp corners, and a
     * 17dp inline spot at the start of the body text; a repeat call with the same placement does
     * nothing.
     */
    private fun placeIcon(intoMediaSquare: Boolean, isThirdPartyAd: Boolean) {
        if (isIconInSquare == intoMediaSquare) {
            return
        }

        isIconInSquare = intoMediaSquare
        iconView.removeSelfFromParent()

        if (intoMediaSquare) {
            iconView.roundCorners(16f)
            mediaSlot.addView(iconView, LayoutHelper.createFrame(-1, -1f))
        } else {
            iconView.roundCorners(if (isThirdPartyAd) 5f else 2f)
            bodyFrame.addView(
                iconView,
                LayoutHelper.createFrame(17, 17f, Gravity.TOP or Gravity.START, 0f, 1f, 0f, 0f)
            )
        }
    }

    // Tints the media backdrop from a sample of the drawn media, giving up after 10 seconds
    private fun scheduleMediaWash(holder: AdHolder) {
        // The condition runs on each pre-draw of mediaContainer and reports true once a sample was
        // applied or ten seconds have passed.
        val deadline = SystemClock.uptimeMillis() + 10_000L
        ConditionalOneShotPreDrawListener.addConditionPreDrawListener(
            mediaContainer,
            conditionCheckAction = {
                val bitmap = if (holder.isThirdPartyAd) {
                    captureNetworkMediaSample()
                } else {
                    ownMediaSample()
                }

                if (bitmap != null) {
                    // The backdrop and the drawn slot fill are both repainted from the same sample
                    // bitmap.
                    mediaContainer.background =
                        createMediaBackdrop(resources, bitmap)
                    val fillRepainted =
                        mediaContainer.repaintDrawnSlotFill(resources, bitmap)
                    if (StorageGateway.isLogsEnabled()) {
                        Timber.d(
                            "Ads VIDEO_OVERLAY media wash | network: ${holder.casContentInfo?.sourceName}, fillRepainted: $fillRepainted"
                        )
                    }
                    return@addConditionPreDrawListener true
                }

                SystemClock.uptimeMillis() >= deadline
            },
            onPreDrawAction = {}
        )
    }

    /**
     * When the network view shows no surface content, the empty slot fill is repainted first so
     * the capture has pixels to sample.
     */
    private fun captureNetworkMediaSample(): Bitmap? {
        if (!mediaContainer.hasSurfaceMediaContent()) {
            mediaContainer.repaintEmptySlotFill(context)
        }
        return mediaContainer.captureMediaSample()?.bitmap
    }

    /**
     * Own ads take the bitmap of the first child ImageView; any other child or drawable type
     * yields null and the wash retries on a later frame.
     */
    private fun ownMediaSample(): Bitmap? {
        val source = ((mediaContainer.getChildAt(0) as? ImageView)
            ?.drawable as? BitmapDrawable)
            ?.bitmap
            ?: return null
        // Hardware bitmaps have no readable pixels on the CPU, so from API 26 they are copied to
        // ARGB_8888 first; a failed copy yields null.
        val bitmap = if (Build.VERSION.SDK_INT >= 26 &&
            source.getConfig() == Bitmap.Config.HARDWARE
        ) {
            source.copy(Bitmap.Config.ARGB_8888, false) ?: return null
        } else {
            source
        }
        // Longest side is scaled to 64px: 1280x720 gives scale 0.05 and a 64x36 sample, while a
        // 50x40 bitmap gives 1.28 and is returned unscaled.
        val scale = 64f / max(bitmap.width, bitmap.height)
        return if (scale >= 1f) {
            bitmap
        } else {
            Bitmap.createScaledBitmap(
                bitmap,
                max(1, (bitmap.width * scale).roundToInt()),
                max(1, (bitmap.height * scale).roundToInt()),
                true
            )
        }
    }

    private inner class CardGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true

        /**
         * Taps on the close button or outside the provider's ad view never count as ad clicks.
         */
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            if (isOnCard(e) && !isCloseButtonHit(e)) {
                performAdClick(e)
            }
            return true
        }

        /**
         * Long press opens the same menu as the fallback badge path, under the same card and close
         * button checks.
         */
        override fun onLongPress(e: MotionEvent) {
            if (isOnCard(e) && !isCloseButtonHit(e)) {
                showMenu()
            }
        }
    }

    /**
     * LinearLayout skips onDraw unless setWillNotDraw(false) is set; the badge is painted here,
     * before dispatchDraw paints the children over it.
     */
    private inner class CardContent(context: Context) : LinearLayout(context) {
        init {
            setWillNotDraw(false)
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            badgeDelegate.draw(canvas)
        }
    }

    private inner class InlineIconFrame(context: Context) : FrameLayout(context) {
        /**
         * After normal layout the icon is moved only horizontally, keeping its top and bottom from
         * the frame gravity.
         */
        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            super.onLayout(changed, left, top, right, bottom)

            val bodyView = if (warningTextView.visibility == VISIBLE) {
                warningTextView
            } else {
                bodyTextView
            }
            val layout = bodyView.layout ?: return
            if (!holdsIcon()) {
                return
            }

            // Aligns the inline icon with the start of the first text line
            val textLeft = bodyView.left + bodyView.totalPaddingLeft
            val iconLeft = if (
                layout.getParagraphDirection(0) == Layout.DIR_RIGHT_TO_LEFT
            ) {
                // In a right-to-left first line the icon's right edge meets the line's right end;
                // otherwise its left edge starts at the line's left.
                textLeft + layout.getLineRight(0).roundToInt() - iconView.measuredWidth
            } else {
                textLeft + layout.getLineLeft(0).roundToInt()
            }
            iconView.layout(
                iconLeft,
                iconView.top,
                iconLeft + iconView.measuredWidth,
                iconView.bottom
            )
        }

        /**
         * Indent is set before measuring so both texts lay out their first line with room for the
         * icon: 21dp covers the 17dp icon plus a 4dp gap.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val indent = if (holdsIcon()) dpToPx(21) else 0
            bodyTextView.firstLineIndentPx = indent
            warningTextView.firstLineIndentPx = indent
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }

        /**
         * The icon counts only when this frame is its parent, not the media square, and it is not
         * gone.
         */
        private fun holdsIcon(): Boolean = iconView.parent === this && iconView.visibility != GONE
    }
}
