package com.dalsaLix.ui.ads

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.isVisible
import androidx.core.widget.TextViewCompat

import com.velvovik.sdk.nativead.CASChoicesView
import com.velvovik.sdk.nativead.CASMediaView
import com.dalsaLix.feature.advertisement.data.AdHolder
import com.dalsaLix.feature.advertisement.factory.provideAdViewHolder
import com.dalsaLix.feature.advertisement.view.AdViewHolder
import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.otherSettings
import com.dalsaLix.manager.ads.AdSearchResultPlacement
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.ui.common.SizableWrappedDrawable
import com.dalsaLix.utils.roundCorners
import com.dalsaLix.utils.extentions.common.endEllipsize
import com.dalsaLix.utils.extentions.common.gone
import com.dalsaLix.utils.extentions.common.invisible
import com.dalsaLix.utils.extentions.common.removeSelfFromParent
import com.dalsaLix.utils.extentions.common.safeThrottledClick
import com.dalsaLix.utils.extentions.common.setRippleBackground
import com.dalsaLix.utils.extentions.common.singleLine
import com.dalsaLix.utils.extentions.common.visible
import com.dalsaLix.utils.extentions.common.withMediumTypeface
import com.dalsaLix.utils.extentions.common.setTint
import com.dalsaLix.utils.extentions.delegate.unsafeLazy

import org.telegram.messenger.BuildVars
import org.telegram.messenger.R
import org.telegram.messenger.SharedConfig
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Cells.DialogCell
import org.telegram.ui.Components.LayoutHelper
import org.telegram.ui.DialogsActivity

import timber.log.Timber

/**
 * Dialog-list row that hosts a native ad. It has a square media slot on the left, a title row with
 * sponsored, age and feedback badges, and a body row with an icon, the body or warning text, a
 * price, the advertiser and an action button.
 */
class AdDialogCell(val adPlacement: AdPlacement, context: Context, activity: DialogsActivity?) :
    FrameLayout(context) {

    constructor(adPlacement: AdPlacement, dialogsActivity: DialogsActivity, context: Context) : this(
        adPlacement,
        context, dialogsActivity
    )

    private val dialogCell: DialogCell

    /**
     * The slot size depends on this value: MESSAGES gives a 52 dp slot outside chat lists. So
     * every change re-runs the geometry. Property initializers run before init, so it is still
     * NONE while the views are being built.
     */
    var adSearchResultPlacement: AdSearchResultPlacement = AdSearchResultPlacement.NONE
        set(value) {
            field = value
            applySquareGeometry()
        }

    private val mediaContainer: CASMediaView
    private val mediaStandIn: ImageView
    private val mediaFrame: RoundedMediaFrame
    private val contentContainer: FrameLayout
    private val titleTextView: TextView

    private val linearOptions: LinearLayout
    private val sponsoredTextView: TextView
    private val ageTextView: TextView
    private val feedbackImageView: ImageViewWithForbiddenSetImageBitmap
    private val casChoicesView: CASChoicesView
    private val feedbackContainer: FrameLayout
    private val optionsViewGroup: FrameLayout

    private val linearHorizontalCentralBodyContainer: LinearLayout

    private val appIconImageView: ImageView
    private val bodyTextView: TextView
    private val warningTextView: TextView
    private val priceTextView: TextView

    private val advertiserTextView: TextView
    val actionButton: Button

    /**
     * Lazy because it takes views that are only assigned in init. Touching it before init has
     * finished would hand over unassigned fields.
     */
    private val badgeDelegate: AdOptionsBadgeUiDelegate by unsafeLazy {
        AdOptionsBadgeUiDelegate(
            rootView = this,
            linearOptions = linearOptions,
            sponsoredTextView = sponsoredTextView,
            ageTextView = ageTextView,
            feedbackImageView = feedbackContainer,
            optionsViewGroup = optionsViewGroup,
            bubbleAnchor = feedbackImageView
        )
    }

    var adHolder: AdHolder? = null
        private set

    private var adViewHolder: AdViewHolder? = null
    var container: AdViewContainer? = null

    private var drawnMediaAdHolder: AdHolder? = null
    private var drawnMediaContent: View? = null

    /** 0 - not applied yet, 1 - large icon layout, 2 - small icon layout. */
    private var iconLayoutMode = 0
    private var mediaContentStateListener: ConditionalOneShotPreDrawListener? = null

    /** True once the media layout was derived from a known aspect ratio. */
    private var isMediaLayoutSettled = false

    private var mediaCoversSlot = true
    private var mediaLayoutAspectRatio: Float? = null
    private var mediaLayoutCover = false
    private var coveredVideoAspectRatio: Float? = null

    /** True when the last media state pass relaid the media. */
    private var mediaRelaidFromSnapshot = false

    /**
     * An existing holder is kept unless it can't serve the new ad. If it can't, its ad view is
     * detached, the icon is cleared, and the holder and container are rebuilt.
     */
    fun createAdViewHolder(adHolder: AdHolder): AdViewHolder {
        this.adHolder = adHolder
        val viewHolder = adViewHolder
        if (viewHolder != null && !viewHolder.isCompatibleWith(adHolder)) {
            if (StorageGateway.isLogsEnabled()) {
                Timber.d("Ads createAdViewHolder() | recreating due to ad type change | existing: $viewHolder, adHolder: $adHolder")
            }
            val adView = viewHolder.adView
            (adView.parent as? ViewGroup)?.removeView(adView)
            if (parent === adView) adView.removeView(this)
            appIconImageView.setImageDrawable(null)

            adViewHolder = null
            container = null
        }

        if (adViewHolder == null) {
            // Fresh ids from generateViewId don't collide with resource ids. They are given before
            // the holder is built from these views.
            advertiserTextView.id = generateViewId()
            titleTextView.id = generateViewId()
            appIconImageView.id = generateViewId()
            mediaContainer.id = generateViewId()
            bodyTextView.id = generateViewId()
            actionButton.id = generateViewId()
            optionsViewGroup.id = generateViewId()
            warningTextView.id = generateViewId()

            val adViewHolder = provideAdViewHolder(context, adHolder, adPlacement, mediaContainer)
            this.adViewHolder = adViewHolder
            requireNotNull(adViewHolder)

            // When asked, this cell becomes the ad view's child and fills it.
            if (adHolder.shouldAddRootView) {
                adViewHolder.adView.addView(this, LayoutHelper.createFrame(-1, -1))
            }

            fixVisibilityAdSubViews(adHolder)

            if (StorageGateway.isLogsEnabled()) Timber.d("Ads createAdViewHolder() | isAppInstall: ${adHolder.isAppInstall}, icon:${adHolder.adAssets.icon}, image:${adHolder.adAssets.image}")

            container = AdViewContainer(
                adViewHolder,
                ageTextView,
                mediaContainer,
                actionButton,
                advertiserTextView,
                appIconImageView,
                feedbackImageView,
                casChoicesView,
                sponsoredTextView,
                titleTextView,
                bodyTextView,
                warningTextView,
                priceTextView,
                appIconImageView
            )
        } else {
            if (StorageGateway.isLogsEnabled()) Timber.d("Ads createAdViewHolder() | already created, skip | adViewHolder: $adViewHolder, adHolder:$adHolder")
        }

        // The holder is non-null on both branches here.
        return requireNotNull(adViewHolder)
    }

    private fun getTitleFontSize() = when (adPlacement) {
        AdPlacement.ARCHIVE, AdPlacement.CHATS_LIST -> 17f
        else -> 16f
    }

    private fun fixVisibilityAdSubViews(holder: AdHolder) {
        with(optionsViewGroup) { invisible() }

        feedbackImageView.isVisible = holder.adAssets.isFeedbackAvailable

        // Shown for ads without CAS native content, or when a call to action text exists.
        actionButton.isVisible =
            holder.casNativeContent == null || holder.adAssets.callToAction.isNullOrEmpty().not()

        // When the icon fills the media square, the media frame is hidden and the icon takes its
        // place.
        val showAsIcon = isIconInMediaSquare(holder, mediaContainer)
        if (showAsIcon) applyLargeIconLayout() else applySmallIconLayout()

        mediaFrame.isVisible = showAsIcon.not()

        appIconImageView.isVisible =
            holder.hasIcon && (showAsIcon || holder.hasOwnLogo || appIconImageView.drawable.isIconToShow())

        priceTextView.isVisible =
            holder.adAssets.price.isNullOrEmpty().not() && holder.isAppInstall

        advertiserTextView.isVisible = holder.adAssets.domain.isNullOrEmpty().not()

        // Exactly one of the warning and the body is shown, and the warning has priority.
        if (holder.adAssets.warning.isNullOrEmpty().not()) {
            warningTextView.visible()
            bodyTextView.isVisible = false
        } else {
            warningTextView.gone()
            bodyTextView.isVisible = true
        }

        fixSponsoredAndAgeLabels(
            adHolder = holder,
            ageTextView = ageTextView,
            sponsoredTextView = sponsoredTextView,
            linearOptions = linearOptions
        )
        badgeDelegate.applyLayout(holder)
    }

    /**
     * Geometry is applied first, so the slot has its current size before the media state is
     * measured. An empty body gets a placeholder text, and an empty title gets the ad's title.
     */
    fun fixViewIfNeeded(adHolder: AdHolder) {
        this.adHolder = adHolder

        applySquareGeometry()

        feedbackImageView.isVisible = adHolder.adAssets.isFeedbackAvailable

        if (bodyTextView.text.isNullOrEmpty()) {
            bodyTextView.text = forkString(R.string.fork_ad_empty_description_placeholder)
        }

        if (titleTextView.text.isNullOrEmpty()) {
            titleTextView.text = adHolder.adAssets.title
        }

        titleTextView.isVisible = true

        // Own ads have no provider media to wait for. A pending listener and any drawn-state
        // record are dropped, so they can't paint over this ad.
        if (adHolder.ownAd != null) {
            cancelMediaContentStateUpdate()
            clearDrawnMediaState()
            setMediaStandInVisible(false)
            mediaContainer.background = null
            appIconImageView.background = null
        } else {
            // Drawn only if the same ad is shown and the slot's first child is the very view that
            // was drawn. A replaced child view forces a new pass.
            if (isMediaDrawnFor(adHolder)) {
                // Media already drawn for this ad; only re-assert the centre crop.
                applyMediaScaleType(mediaContainer, ImageView.ScaleType.CENTER_CROP)
            } else {
                clearDrawnMediaState()
                // Placeholder state for now; the drawn state is applied by the pre-draw listener.
                applyMediaContentState()
                scheduleMediaContentStateUpdate()
            }

            // The fallback drawable is shown only when the icon fills the media square and has no
            // drawable of its own to show.
            appIconImageView.background = if (
                isIconInMediaSquare(adHolder, mediaContainer) &&
                    appIconImageView.drawable.isIconToShow().not()
            ) {
                ContextCompat.getDrawable(context, R.drawable.fork_ic_ads_32)
            } else {
                null
            }

            loadAppIconIfMissing(appIconImageView, adHolder)
        }

        // Both paths apply visibility. Only third-party ads go on to the provider-specific steps
        // below.
        if (adHolder.isThirdPartyAd.not()) {
            fixVisibilityAdSubViews(adHolder)
            return
        }

        fixVisibilityAdSubViews(adHolder)

        val viewHolder = requireNotNull(adViewHolder)

        if (BuildVars.LOGS_ENABLED) printViewHierarchy(viewHolder.adView)

        viewHolder.fixFeedbackIcon()

        // Near-transparent provider view that receives the forwarded clicks.
        val bgView: ImageView? = viewHolder.adView.findViewById(1_195_835_394)

        bgView?.let {
            // Alpha is set on both the view and its parent. Forwarding is enabled only when the
            // view exists.
            it.alpha = 0.02f
            (it.parent as? View)?.alpha = 0.02f
            container?.providerForwardTarget = it
            container?.providerForwardingActive = true
        }

        val buttonText = actionButton.text.toString()

        if (buttonText.isNotEmpty()) {
            val text = if (buttonText.length > 0) {
                buttonText[0].uppercaseChar().toString() + buttonText.substring(1)
            } else ""
            actionButton.text = text
        }

        // The ad view's child at index 1 is hidden, and a tap on the feedback icon is passed on to
        // it.
        if (isTarget(viewHolder)) {
            (viewHolder.adView.getChildAt(1) as? ImageView)?.let { view ->
                view.invisible()
                feedbackImageView.safeThrottledClick {
                    if (StorageGateway.isLogsEnabled()) Timber.d("Ads AdDialogCell feedbackImageView onClick() 2")
                    view.performClick()
                }
            }
        }

        if (isVungle(viewHolder)) {
            fixVungleView(viewHolder.adView)
            viewHolder.adView.getChildAt(1)?.let { view ->
                feedbackImageView.safeThrottledClick {
                    if (StorageGateway.isLogsEnabled()) Timber.d("Ads AdDialogCell feedbackImageView onClick() 3")
                    view.performClick()
                }
            }
        }
    }

    /**
     * Reads theme colors on every call, so call it again after a theme change. The arrow is
     * rebuilt because its tint is fixed when it is created.
     */
    fun setupColors() {
        setRippleBackground(true)

        feedbackImageView.background = null
        titleTextView.setTextColor(Theme.getColor(Theme.key_chats_name))
        priceTextView.setTextColor(Theme.getColor(Theme.key_chats_actionBackground))
        bodyTextView.setTextColor(Theme.getColor(Theme.key_chats_message))
        warningTextView.setTextColor(Theme.getColor(Theme.key_chats_message))
        advertiserTextView.setTextColor(Theme.getColor(Theme.key_dialogTextGray4))
        actionButton.setTextColor(Theme.getColor(Theme.key_chats_actionBackground))
        updateActionButtonArrow()

        val purpleColor = Theme.getColor(Theme.key_featuredStickers_addButton)
        sponsoredTextView.setTextColor(purpleColor)
        ageTextView.setTextColor(purpleColor)
        feedbackImageView.setTint(purpleColor)
        badgeDelegate.updateBadgePaintColor(purpleColor)
        invalidate()
    }

    /**
     * The badge is painted before the children are drawn, so children overlap it.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        badgeDelegate.draw(canvas)
    }

    /**
     * Callers route touches through these, because the badge is painted and not a view.
     */
    fun isDialogBadgeHit(x: Float, y: Float): Boolean = badgeDelegate.isHit(x, y)

    fun setDialogBadgePressed(pressed: Boolean) = badgeDelegate.setPressed(pressed)

    fun resetDialogBadgePressed() = badgeDelegate.resetPressed()

    /**
     * Lays the media out to cover the slot with the video's aspect ratio, touching layout
     * only when that ratio changed, and marks the media as relaid.
     */
    private fun coverSlotWithVideo(surfaceAspectRatio: Float) {
        // Falls back to a reported ratio of 0 when no ad is set.
        val coverAspectRatio = videoCoverAspectRatio(
            surfaceAspectRatio,
            adHolder?.mediaAspectRatio ?: 0f
        )
        if (coverAspectRatio == coveredVideoAspectRatio) return

        mediaCoversSlot = applyMediaLayout(coverAspectRatio, cover = true)
        isMediaLayoutSettled = true
        coveredVideoAspectRatio = coverAspectRatio
        mediaRelaidFromSnapshot = true
    }

    /**
     * Stores the ratio and cover flag, so the geometry pass can redo the layout for a new slot
     * size. The slot is square, so width and height are equal.
     */
    private fun applyMediaLayout(mediaAspectRatio: Float, cover: Boolean = false): Boolean {
        mediaLayoutAspectRatio = mediaAspectRatio
        mediaLayoutCover = cover

        return applyMediaBalancedLayout(
            mediaContainer = mediaContainer,
            slotWidth = iconSize().dpToPx(),
            slotHeight = iconSize().dpToPx(),
            mediaAspectRatio = mediaAspectRatio,
            cover = cover
        )
    }

    /**
     * The guard stops re-adding. A view may have only one parent, so it is detached first and then
     * put at index 0 of the body row as a 17x17 dp icon.
     */
    private fun applySmallIconLayout() {
        if (iconLayoutMode == 2) return

        iconLayoutMode = 2
        appIconImageView.removeSelfFromParent()
        appIconImageView.roundCorners(5f)
        linearHorizontalCentralBodyContainer.addView(
            appIconImageView,
            0,
            LayoutHelper.createLinear(
                17,
                17,
                Gravity.TOP,
                0,
                1,
                4,
                0
            )
        )
    }

    /**
     * Added to this frame after the media frame, so it is drawn above it at the slot's position.
     */
    private fun applyLargeIconLayout() {
        if (iconLayoutMode == 1) return

        iconLayoutMode = 1
        appIconImageView.removeSelfFromParent()
        appIconImageView.roundCorners(iconCornerRadius())
        addView(
            appIconImageView,
            LayoutHelper.createFrame(
                iconSize(),
                iconSize(),
                iconGravity(),
                0,
                iconTopMargin(),
                0,
                iconBottomMargin()
            ).apply {
                leftMargin = iconPaddingLeft().dpToPx()
            }
        )
    }

    private fun isMediaDrawnFor(holder: AdHolder): Boolean =
        drawnMediaAdHolder?.isSameAd(holder) == true &&
            drawnMediaContent === mediaContainer.getChildAt(0)

    /**
     * The ad and its child view are recorded together, and they are cleared together as well.
     */
    private fun markMediaDrawn() {
        drawnMediaAdHolder = adHolder
        drawnMediaContent = mediaContainer.getChildAt(0)
    }

    private fun clearDrawnMediaState() {
        drawnMediaAdHolder = null
        drawnMediaContent = null
    }

    /**
     * Retries the drawn media state on every pre-draw until it is applied; after the timeout
     * the slot falls back to the plain slot fill.
     */
    private fun scheduleMediaContentStateUpdate() {
        cancelMediaContentStateUpdate()

        val holder = adHolder ?: return
        if (needsMediaSquare(holder, mediaContainer).not()) return
        if (applyDrawnMediaState()) return

        val deadline = SystemClock.uptimeMillis() + MEDIA_READY_TIMEOUT_MS

        mediaContentStateListener = ConditionalOneShotPreDrawListener.addConditionPreDrawListener(
            mediaContainer,
            {
                // The lambda returns true to end the polling. That happens on a successful draw,
                // or when the deadline has passed without one.
                val drawn = applyDrawnMediaState()

                if (!drawn && SystemClock.uptimeMillis() >= deadline) {
                    if (StorageGateway.isLogsEnabled()) {
                        Timber.d(
                            "Ads AdDialogCell media wait timed out | placement: $adPlacement, " +
                                "network: ${adHolder?.casContentInfo?.sourceName}, slot: " +
                                "${mediaContainer.width}x${mediaContainer.height}, " +
                                describeMediaSlot(mediaContainer)
                        )
                    }
                    setMediaStandInVisible(false)
                    mediaContainer.background = adMediaSlotFill()
                    true
                } else {
                    drawn
                }
            },
            // False while the media has just been relaid.
            { !mediaRelaidFromSnapshot },
            { mediaContentStateListener = null }
        )
    }

    /**
     * A positive drawable ratio counts as settled. Clearing the covered ratio makes the next video
     * cover pass relay the media even for the same ratio.
     */
    private fun applyMediaContentState() {
        val holder = adHolder
        val hasMedia = holder?.hasMediaCreative == true

        val mediaAspectRatio = creativeDrawableAspectRatio(mediaContainer)
        isMediaLayoutSettled = mediaAspectRatio > 0f
        coveredVideoAspectRatio = null
        mediaCoversSlot = applyMediaLayout(mediaAspectRatio)

        mediaContainer.background = adMediaPlaceholder(context, mediaCornerRadius().dpToPx())
        setMediaStandInVisible(false)
        applyMediaScaleType(mediaContainer, ImageView.ScaleType.CENTER_CROP)

        if (StorageGateway.isLogsEnabled()) {
            Timber.d(
                "Ads AdDialogCell applyMediaContentState() | placement: $adPlacement, " +
                    "hasMedia: $hasMedia, aspectRatio: $mediaAspectRatio, " +
                    "coversSlot: $mediaCoversSlot, children: ${mediaContainer.childCount}"
            )
        }
    }

    /**
     * Paints the slot's ground from a sample of the drawn media. Returns true once the final
     * state was applied, false while the media isn't ready yet.
     */
    private fun applyDrawnMediaState(): Boolean {
        mediaRelaidFromSnapshot = false

        if (mediaContainer.width <= 0 || mediaContainer.height <= 0) return false

        val measured = captureMediaSample(mediaContainer)

        if (measured == null) {
            if (hasReadySurfaceMedia(mediaContainer).not()) {
                val repainted = repaintEmptySlotFill(mediaContainer, context)

                if (repainted && StorageGateway.isLogsEnabled()) {
                    Timber.d(
                        "Ads AdDialogCell empty slot fill repainted | placement: $adPlacement, " +
                            "network: ${adHolder?.casContentInfo?.sourceName}"
                    )
                }

                // The stand-in is shown only over surface media whose network doesn't count coverage.
                setMediaStandInVisible(
                    hasSurfaceMediaContent(mediaContainer) &&
                        adHolder?.casContentInfo?.sourceName.countsCoverageAgainstImpression().not()
                )

                return false // not ready yet -> the listener polls
            }

            if (StorageGateway.isLogsEnabled()) {
                Timber.d(
                    "Ads AdDialogCell applyDrawnMediaState() | surface media, no snapshot | " +
                        "placement: $adPlacement, slot: ${mediaContainer.width}x" +
                        "${mediaContainer.height}"
                )
            }

            // Without a snapshot the surface's own aspect ratio shapes the cover.
            findMediaSurface(mediaContainer)?.let { surface ->
                coverSlotWithVideo(surfaceOwnAspectRatio(surface))
            }

            setMediaStandInVisible(false)
            mediaContainer.background = null
            markMediaDrawn()

            return true
        }

        val surfaceAspectRatio = measured.surfaceAspectRatio
        val stillSquare = isSlotShapedMeasurement(
            aspectRatio = measured.aspectRatio,
            slotWidth = iconSize().dpToPx(),
            slotHeight = iconSize().dpToPx()
        )
        val plausible = isCreativeAspectRatio(measured.aspectRatio)

        // A video ratio always wins. Otherwise the layout is redone from the sample at most once:
        // only if nothing settled it yet, the ratio is positive, it isn't slot-shaped, and it
        // passes the creative-ratio check.
        when {
            surfaceAspectRatio != null -> coverSlotWithVideo(surfaceAspectRatio)

            isMediaLayoutSettled.not() &&
                measured.aspectRatio > 0f &&
                stillSquare.not() &&
                plausible -> {
                mediaCoversSlot = applyMediaLayout(measured.aspectRatio)
                isMediaLayoutSettled = true
                mediaRelaidFromSnapshot = true
            }
        }

        // Covering media needs no ground. A slot-shaped or implausible sample gets the plain fill.
        // Anything else gets a backdrop built from the sampled bitmap.
        val ground = when {
            mediaCoversSlot -> SlotGround.CREATIVE
            stillSquare || plausible.not() -> SlotGround.FILL
            else -> SlotGround.WASH
        }

        if (StorageGateway.isLogsEnabled()) {
            val child = mediaContainer.getChildAt(0)
            val childParams = child?.layoutParams
            Timber.d(
                "Ads AdDialogCell applyDrawnMediaState() | coversSlot: $mediaCoversSlot, " +
                    "measured: ${measured.aspectRatio}, slotShaped: $stillSquare, " +
                    "video: $surfaceAspectRatio, reported: ${adHolder?.mediaAspectRatio}, " +
                    "relaid: $mediaRelaidFromSnapshot, ground: ${ground.name.lowercase()}, " +
                    "slot: ${mediaContainer.width}x${mediaContainer.height}, " +
                    "child: ${child?.javaClass?.simpleName} ${child?.width}x${child?.height}, " +
                    "lp: ${childParams?.width}x${childParams?.height}"
            )
        }

        setMediaStandInVisible(false)

        mediaContainer.background = when (ground) {
            SlotGround.CREATIVE -> null
            SlotGround.FILL -> adMediaSlotFill()
            SlotGround.WASH -> resources.createMediaBackdrop(measured.bitmap)
        }
        markMediaDrawn()

        return true
    }

    private fun cancelMediaContentStateUpdate() {
        mediaContentStateListener?.removeListener()
        mediaContentStateListener = null
    }

    /** Shows the generated stand-in poster over the media slot, or hides and clears it. */
    private fun setMediaStandInVisible(visible: Boolean) {
        if (visible && mediaStandIn.visibility != View.VISIBLE) {
            val poster = adHolder.standInPoster(
                mediaContainer.width.takeIf { it > 0 } ?: iconSize().dpToPx(),
                mediaContainer.height.takeIf { it > 0 } ?: iconSize().dpToPx()
            )
            mediaStandIn.setImageBitmap(poster)

            if (StorageGateway.isLogsEnabled()) {
                Timber.d(
                    "Ads AdDialogCell stand-in over slot | placement: $adPlacement, " +
                        "network: ${adHolder?.casContentInfo?.sourceName}, " +
                        "slot: ${mediaContainer.width}x${mediaContainer.height}, " +
                        "poster: ${poster != null}"
                )
            }
        } else if (visible.not()) {
            mediaStandIn.setImageDrawable(null)
        }

        mediaStandIn.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    private fun isChatsPlacement() =
        adPlacement == AdPlacement.ARCHIVE || adPlacement == AdPlacement.CHATS_LIST

    /**
     * Re-applies slot size, margins and corner radii for the current placement settings;
     * does nothing when the slot geometry is unchanged.
     */
    fun applySquareGeometry() {
        val slotSize = iconSize().dpToPx()
        val slotLeft = iconPaddingLeft().dpToPx()
        val frameParams = mediaFrame.layoutParams as FrameLayout.LayoutParams

        if (frameParams.width == slotSize && frameParams.leftMargin == slotLeft) return

        if (StorageGateway.isLogsEnabled()) {
            Timber.d(
                "Ads AdDialogCell applySquareGeometry() | placement: $adPlacement, " +
                    "slot: ${frameParams.width} -> $slotSize, " +
                    "left: ${frameParams.leftMargin} -> $slotLeft"
            )
        }

        frameParams.width = slotSize
        frameParams.height = slotSize
        frameParams.leftMargin = slotLeft

        (contentContainer.layoutParams as FrameLayout.LayoutParams).leftMargin =
            contentPaddingLeft().dpToPx()

        mediaFrame.cornerRadiusPx = mediaCornerRadius().dpToPx().toFloat()

        mediaContainer.roundCorners(mediaCornerRadius())
        mediaContainer.maxWidth = slotSize
        mediaContainer.maxHeight = slotSize

        // Resetting the mode to 0 defeats the guard in applyLargeIconLayout. The large icon is
        // then re-added with the new size, radius and margin.
        if (iconLayoutMode == 1) {
            iconLayoutMode = 0
            applyLargeIconLayout()
        }

        // Re-derive the media layout for the new slot size.
        mediaLayoutAspectRatio?.let { mediaAspectRatio ->
            mediaCoversSlot = applyMediaLayout(mediaAspectRatio, mediaLayoutCover)
        }

        // The layout params were changed in place, and changing them in place does not request a
        // layout by itself.
        requestLayout()
    }

    /** Media slot size in dp for the current placement and dialog list settings. */
    private fun iconSize(): Int = when {
        isChatsPlacement() && otherSettings().isDialogsCompactModeEnabled -> 34
        isChatsPlacement() && SharedConfig.useThreeLinesLayout -> 56
        isChatsPlacement() || (adSearchResultPlacement == AdSearchResultPlacement.MESSAGES) -> 52
        adPlacement == AdPlacement.SEARCH -> 46
        else -> throw IllegalArgumentException()
    }

    /**
     * iconCornerRadius is either 8 or 16, so this is 8 in every case.
     */
    private fun mediaCornerRadius(): Float = minOf(8f, iconCornerRadius())

    private fun iconCornerRadius(): Float =
        if (isChatsPlacement() && otherSettings().isDialogsCompactModeEnabled) 8f else 16f

    private fun iconPaddingLeft(): Float =
        if (isChatsPlacement() && otherSettings().isDialogsCompactModeEnabled) 19.5f else 11f

    private fun contentPaddingLeft(): Int = when {
        isChatsPlacement() && otherSettings().isDialogsCompactModeEnabled -> 74
        isChatsPlacement() -> 76
        else -> 73
    }

    private fun iconGravity(): Int = Gravity.TOP

    private fun iconTopMargin(): Int = 8

    private fun iconBottomMargin(): Int = 0

    /**
     * The arrow is 6x8 dp, with the action color applied at build time.
     */
    private fun updateActionButtonArrow() {
        val drawable = ContextCompat.getDrawable(context, R.drawable.fork_message_arrow)
            ?.let { original ->
                DrawableCompat.wrap(original).let { wrapped ->
                    SizableWrappedDrawable(wrapped).apply {
                        setBounds(0, 0, 6.dpToPx(), 8.dpToPx())
                        DrawableCompat.setTint(
                            this,
                            Theme.getColor(Theme.key_chats_actionBackground)
                        )
                    }
                }
            }
        actionButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null)
    }

    /**
     * mediaContainer must exist before the frame that holds it. setupColors runs last, once every
     * view it colors is assigned.
     */
    init {

        dialogCell = DialogCell(activity, context, false, true)

        // Square media slot with rounded corners.
        mediaContainer = CASMediaView(context).apply {
            imageScaleType = ImageView.ScaleType.CENTER_CROP
            roundCorners(mediaCornerRadius())
            background = adMediaPlaceholder(context, mediaCornerRadius().dpToPx())

            maxWidth = iconSize().dpToPx()
            maxHeight = iconSize().dpToPx()
        }

        mediaStandIn = mediaStandInOverlay(context, mediaCornerRadius().dpToPx())

        mediaFrame = RoundedMediaFrame(context).apply {
            cornerRadiusPx = mediaCornerRadius().dpToPx().toFloat()
            addView(mediaContainer, LayoutHelper.createFrame(-1, -1))
            addView(mediaStandIn, LayoutHelper.createFrame(-1, -1))
        }

        addView(
            mediaFrame,
            LayoutHelper.createFrame(
                iconSize(),
                iconSize(),
                iconGravity(),
                0,
                iconTopMargin(),
                0,
                iconBottomMargin()
            ).apply {
                leftMargin = iconPaddingLeft().dpToPx()
            }
        )

        contentContainer = FrameLayout(context).also {
            addView(
                it,
                LayoutHelper.createFrame(
                    -1,
                    -1,
                    Gravity.CENTER_VERTICAL,
                    contentPaddingLeft(),
                    6,

                    8,
                    8
                )
            )
        }

        LinearLayout(context).also {
            it.orientation = LinearLayout.HORIZONTAL
            contentContainer.addView(it, LayoutHelper.createFrame(-1, -2, Gravity.TOP, 0, 0, 0, 0))

            titleTextView = TextView(context).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, getTitleFontSize())
                withMediumTypeface()
                singleLine()
                endEllipsize()
            }

            it.addView(
                titleTextView,
                LayoutHelper.createLinear(
                    0,
                    -2,
                    1f,
                    Gravity.CENTER_VERTICAL,
                    0,
                    0,
                    4,
                    0
                )
            )

            linearOptions = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.END or Gravity.CENTER_VERTICAL
            }

            it.addView(
                linearOptions,
                LayoutHelper.createLinear(
                    -2,
                    16,
                    Gravity.END or Gravity.CENTER_VERTICAL,
                    0,
                    0,
                    0,
                    0
                ).apply { marginEnd = 8.dpToPx() }
            )

            sponsoredTextView = AdSponsoredTextViewWithPlaceholder(context).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11f)
                withMediumTypeface()

                gravity = Gravity.END or Gravity.BOTTOM
                singleLine()
                endEllipsize()
                includeFontPadding = false

                maxWidth = 144.dpToPx() // Fixed max width
            }

            linearOptions.addView(sponsoredTextView, LayoutHelper.createLinear(-2, -2, Gravity.END or Gravity.BOTTOM))

            ageTextView = TextView(context).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11f)
                withMediumTypeface()
                singleLine()
                gravity = Gravity.END or Gravity.BOTTOM
                endEllipsize()
                includeFontPadding = false
            }

            linearOptions.addView(
                ageTextView,
                LayoutHelper.createLinear(36, -2, Gravity.BOTTOM)
            )

            feedbackImageView = ImageViewWithForbiddenSetImageBitmap(context)
            casChoicesView = CASChoicesView(context)

            // The hidden choices wrapper sits under the feedback icon in an 11x11 dp box.
            feedbackContainer = FrameLayout(context).apply {
                addView(
                    createHiddenCasChoicesWrapper(context, casChoicesView),
                    LayoutHelper.createFrame(-1, -1)
                )
                addView(feedbackImageView, LayoutHelper.createFrame(-1, -1))
            }

            linearOptions.addView(
                feedbackContainer,
                LayoutHelper.createLinear(11, 11, Gravity.CENTER_VERTICAL)
            )

            optionsViewGroup = FrameLayout(context).apply {
                setBackgroundColor(Color.TRANSPARENT)
                invisible()
            }

            linearOptions.addView(optionsViewGroup)
        }

        val verticalContainer = LinearLayout(context).also {
            it.orientation = LinearLayout.VERTICAL
            // The 23 dp top margin places the body below the title row.
            contentContainer.addView(it, LayoutHelper.createFrame(-1, -2, Gravity.NO_GRAVITY, 0, 23, 8, 0))

            linearHorizontalCentralBodyContainer = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
            }

            it.addView(linearHorizontalCentralBodyContainer)

            // The icon starts inside the body row, which sets the layout mode to 2.
            appIconImageView = AdIconImageView(context)
            applySmallIconLayout()
        }

        LinearLayout(context).also {
            it.orientation = LinearLayout.VERTICAL
            linearHorizontalCentralBodyContainer.addView(
                it,
                LayoutHelper.createLinear(
                    0,
                    -2,
                    1f,
                    0,
                    0,
                    8,
                    0
                )
            )

            bodyTextView = TextView(context).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
                singleLine()
                endEllipsize()
            }

            it.addView(bodyTextView)

            warningTextView = TextView(context).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
                singleLine()
                endEllipsize()
            }

            it.addView(warningTextView)
        }

        priceTextView = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
            singleLine()
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
        }

        linearHorizontalCentralBodyContainer.addView(
            priceTextView,
            LayoutHelper.createLinear(
                -2,
                -2,
                Gravity.TOP or Gravity.END
            )
        )

        LinearLayout(context).also {
            it.orientation = LinearLayout.HORIZONTAL
            verticalContainer.addView(it)

            advertiserTextView = TextView(context).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
                singleLine()
                endEllipsize()
                gravity = Gravity.START or Gravity.CENTER_VERTICAL

                maxWidth = 240.dpToPx()
            }

            it.addView(advertiserTextView, LayoutHelper.createLinear(-2, -2, Gravity.START or Gravity.CENTER_VERTICAL, 0, 0, 0, 0))
            actionButton = Button(context).apply {
                gravity = Gravity.END or Gravity.CENTER_VERTICAL
                isAllCaps = false
                setPadding(0, 0, 0, 0)
                includeFontPadding = false
                compoundDrawablePadding = 4.dpToPx()
                setBackgroundColor(Color.TRANSPARENT)
                typeface = Typeface.DEFAULT
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
                setTextColor(Theme.getColor(Theme.key_chats_actionBackground))
                TextViewCompat.setLineHeight(this, 18.dpToPx())
            }

            updateActionButtonArrow()

            // Weight 1 gives the button the width left after the advertiser text, which is capped
            // at 240 dp.
            it.addView(actionButton, LayoutHelper.createLinear(0, 20, 1.0f, Gravity.END or Gravity.CENTER_VERTICAL, 0, 0, 0, 0))
        }

        setupColors()
    }

    companion object {
        /**
         * Ten seconds of pre-draw polling before the slot falls back to the plain fill.
         */
        private const val MEDIA_READY_TIMEOUT_MS = 10_000L
    }
}
