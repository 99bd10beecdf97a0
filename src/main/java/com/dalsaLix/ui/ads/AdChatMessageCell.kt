/*
 * Shows a native ad as an incoming chat message. The cell is a FrameLayout that paints a themed
 * message bubble, a round close button beside it and a tappable link-preview panel, and it holds
 * the title row, media box, body texts, icon and action button as child views. createAdViewHolder
 * attaches the cell to an ad view holder and bundles its views into an AdViewContainer.
 * fixViewIfNeeded then adjusts third-party ad views once per bound ad, while
 * fixVisibilityAdSubViews and refreshIconSlot recompute visibility from the AdHolder assets. For
 * third-party ads in large format, a pre-draw listener waits up to 10 seconds for the creative's
 * drawn shape and lays out the media box again to match it. dispatchTouchEvent tracks presses on
 * the panel and sends ad clicks, and onTouchEvent handles the close button.
 */
package com.dalsaLix.ui.ads

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.util.StateSet
import android.util.TypedValue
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
import androidx.core.view.doOnPreDraw
import com.velvovik.sdk.nativead.CASChoicesView
import com.velvovik.sdk.nativead.CASMediaView
import com.dalsaLix.feature.advertisement.data.AdHolder
import com.dalsaLix.feature.advertisement.factory.provideAdViewHolder
import com.dalsaLix.feature.advertisement.view.AdViewHolder
import com.dalsaLix.feature.advertisement.data.OwnAdImage
import com.dalsaLix.fork.enums.ForkPremiumFeatureData
import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.simulateFullClick
import com.dalsaLix.manager.ads.AdsManager
import com.dalsaLix.storage.data.utils.extentions.unsafeLazy
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.utils.roundCorners
import com.dalsaLix.utils.extentions.common.endEllipsize
import com.dalsaLix.utils.extentions.common.invisible
import com.dalsaLix.utils.extentions.common.removeSelfFromParent
import com.dalsaLix.utils.extentions.common.safeThrottledClick
import com.dalsaLix.utils.extentions.common.setScale
import com.dalsaLix.utils.extentions.common.setTint
import com.dalsaLix.utils.extentions.common.singleLine
import com.dalsaLix.utils.extentions.common.withMediumTypeface
import com.dalsaLix.utils.extentions.common.loadFromWithBase64Thumb
import com.dalsaLix.utils.helper.ForkPremiumHelper
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.BuildVars
import org.telegram.messenger.R
import org.telegram.messenger.SharedConfig
import org.telegram.ui.ActionBar.MessageDrawable
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Cells.BaseCell
import org.telegram.ui.Components.ButtonBounce
import org.telegram.ui.Components.LayoutHelper
import org.telegram.ui.Components.LoadingDrawable
import org.telegram.ui.Components.ReplyMessageLine
import org.telegram.ui.LaunchActivity
import timber.log.Timber
import kotlin.math.floor

/**
 * resourcesProvider is the only source of themed colors, paints and drawables here. Paint and
 * drawable lookups fall back to the global Theme when it returns null.
 */
class AdChatMessageCell(
    context: Context,
    private val resourcesProvider: Theme.ResourcesProvider
) : FrameLayout(context) {

    companion object

    /**
     * Set only by createAdViewHolder. dispatchDraw reads its call-to-action to size the action
     * area, refreshIconSlot uses it as the default holder, and reloadOwnAdMediaIfNeeded does
     * nothing while it is null.
     */
    var adHolder: AdHolder? = null
        private set

    /**
     * Built together with the view holder and cleared when an incompatible ad forces a rebuild.
     * Touch handling reads syntheticClickInProgress from it and sends ad clicks through it, so
     * taps send no click while it is null.
     */
    var container: AdViewContainer? = null

    /**
     * Created on first access. That happens at the end of init through setupColors, after every
     * view it references has been assigned. The feedback container frame is passed as
     * feedbackImageView, and the icon itself is passed as bubbleAnchor.
     */
    private val badgeDelegate by unsafeLazy {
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

    /**
     * Guards the one-time third-party adjustment in fixViewIfNeeded. createAdViewHolder resets it
     * to false on every bind, so each new ad is adjusted once.
     */
    var alreadyViewFixed = false

    /**
     * backgroundHeight and viewTop feed applyServiceShaderMatrix for the close button's service
     * background. Each setter invalidates, so the shader offset is redrawn when the cell moves.
     */
    var backgroundHeight: Int = 0
        set(value) {
            field = value
            invalidate()
        }

    var viewTop: Float = 0f
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Cast to MessageDrawable at construction, so a themed drawable of another type makes the
     * constructor throw ClassCastException.
     */
    private val currentBackgroundDrawable: MessageDrawable
    /**
     * Top edge of the 32dp close-button circle, which is fixed at 6dp from the cell top.
     */
    private val sideStartY = dpToPx(6).toFloat()
    /**
     * Recomputed on every draw as the bubble's right edge plus 8dp. Hit tests use the last drawn
     * value, which is 0 before the first draw.
     */
    private var sideStartX = 0f
    private val closeIconDrawable: Drawable?
    private var rectCloseIconBackground = RectF()
    private val pressedState = intArrayOf(android.R.attr.state_enabled, android.R.attr.state_pressed)
    /**
     * True from an ACTION_DOWN inside the close area until the finger leaves it or lifts. While
     * true, dispatchDraw uses the selected action paint.
     */
    private var sideButtonPressed = false
    /**
     * Created on the first draw. linkPreviewSelectorColor remembers the color it was built with,
     * so a theme change recolors it in place instead of creating a new one.
     */
    private var linkPreviewSelector: Drawable? = null
    private var linkPreviewSelectorColor = 0
    private var linkPreviewBounce: ButtonBounce? = null
    /**
     * True while a press that began inside the panel is active. dispatchTouchEvent then returns
     * true so that the rest of the gesture reaches this cell.
     */
    private var instantPressed = false
    private var linkLine: ReplyMessageLine? = null

    /**
     * Time of the last ad click sent. Taps less than 500 ms apart are ignored.
     */
    private var lastClickTime = 0L
    /**
     * Stamped at bind time and on each reload, so reloadOwnAdMediaIfNeeded waits 5 s before
     * retrying a media view that is still loading.
     */
    private var lastOwnAdMediaReloadTime = 0L
    /**
     * Holder whose aspect ratio was last applied. Compared by identity so the same instance is not
     * processed twice.
     */
    private var mediaRatioHolder: AdHolder? = null
    /**
     * Pending pre-draw watcher for the creative's drawn shape. Only one exists at a time, because
     * scheduling a new one cancels the old.
     */
    private var mediaShapeListener: ConditionalOneShotPreDrawListener? = null
    private var adViewHolder: AdViewHolder? = null

    // 1 - icon shown in the avatar slot, 2 - icon shown inline next to the body text
    private var iconLayoutMode = 0

    /**
     * updateAvatarPlaceholder always sets both flags to the same value. The first flag drives
     * geometry through avatarSlotWidth, and the second chooses between avatar and inline icon
     * placement.
     */
    private var isAvatarPlaceholderVisible = false
    private var isAvatarSlotReservedByChat = false
    /**
     * 48dp while the avatar slot is reserved, otherwise 0. It shifts the bubble's left edge, the
     * content column's left margin, the panel and the bubble hit test all together.
     */
    val avatarSlotWidth: Int
        get() = if (isAvatarPlaceholderVisible) dpToPx(48) else 0
    /**
     * A vertical column holding the title row, subtitle, body row and action button. In large
     * format the media box sits at the top of this column.
     */
    private val linearContainer: LinearLayout
    /**
     * In large format this is a full-width child of the column. Otherwise it is a 44dp square
     * placed directly in this FrameLayout and moved under the title row after layout.
     */
    private val iconFrameLayout: AdMediaFrameLayout
    private val linearTitleContainer: LinearLayout
    private val titleTextView: TextView
    private val linearOptions: LinearLayout
    private val sponsoredTextView: TextView
    private val ageTextView: TextView

    /**
     * The cell's own feedback icon. It is drawn above casChoicesView inside feedbackContainer and,
     * for some networks, passes its taps on to the network's view.
     */
    private val feedbackImageView: ImageViewWithForbiddenSetImageBitmap
    private val casChoicesView: CASChoicesView
    private val feedbackContainer: FrameLayout
    private val optionsViewGroup: LinearLayout
    private val subtitleTextView: TextView
    private val mediaContainer: CASMediaView
    private val bodyRow: LinearLayout
    private val bodyContainer: LinearLayout
    private val bodyTitleTextView: TextView
    private val bodyTextView: TextView
    private val priceTextView: TextView
    private val warningTextView: TextView
    /**
     * Public so code outside the cell can reach the call-to-action button.
     */
    val actionButton: Button
    private val iconView: ImageView

    /**
     * Returns true only when a positive shape differs from the current ratio and the box was given
     * that new ratio. For example, a current ratio of 1.0 and a drawn shape of 1.78 relays the box
     * to 1.78. A shape of 0, as in the timeout fallback, keeps the ratio and only updates the
     * backdrop and fill. When the creative covers the slot, the media background is removed;
     * otherwise a backdrop is built from the sampled bitmap.
     */
    private fun applyDrawnMediaShape(holder: AdHolder, sample: MediaSample, shape: Float): Boolean {
        val relaid = shape > 0f && shape != iconFrameLayout.mediaAspectRatio
        if (relaid) {
            iconFrameLayout.mediaAspectRatio = shape
        }
        val coversSlot = iconFrameLayout.creativeCoversSlot(shape)
        mediaContainer.background = if (coversSlot) {
            null
        } else {
            createMediaBackdrop(resources, sample.bitmap)
        }
        // The repaint result is only logged. The outcome does not depend on it.
        val fillRepainted = repaintDrawnSlotFill(mediaContainer, resources, sample.bitmap)
        if (StorageGateway.isLogsEnabled) {
            Timber.d(
                "Ads AdChatMessageCell media shape | network: ${holder.casContentInfo?.sourceName}, " +
                    "reported: ${holder.mediaAspectRatio}, drawn: $shape, relaid: $relaid, " +
                    "covers: $coversSlot, fillRepainted: $fillRepainted"
            )
        }
        return relaid
    }

    /**
     * Binds the ad, resets the one-time adjustment flag and stamps the media reload time on every
     * call. An existing view holder is reused when isCompatibleWith accepts the new ad; otherwise
     * it is torn down and rebuilt. Always returns a non-null holder.
     */
    fun createAdViewHolder(adHolder: AdHolder): AdViewHolder {
        this.adHolder = adHolder
        alreadyViewFixed = false
        lastOwnAdMediaReloadTime = System.currentTimeMillis()

        val currentAdViewHolder = adViewHolder
        // The old ad view leaves its parent, and this cell leaves the old ad view. A View can have
        // only one parent, so adding the cell to the new ad view while it is still attached would
        // throw IllegalStateException.
        if (currentAdViewHolder != null && !currentAdViewHolder.isCompatibleWith(adHolder)) {
            if (StorageGateway.isLogsEnabled) {
                Timber.d(
                    "[Ads AdChatMessageCell] createAdViewHolder() | recreating due to ad type change | " +
                        "existing: $currentAdViewHolder, adHolder: $adHolder"
                )
            }
            (currentAdViewHolder.adView.parent as? ViewGroup)?.let { parent ->
                parent.removeView(currentAdViewHolder.adView)
            }
            // This cell, the old ad view's root child, leaves it too.
            currentAdViewHolder.adView.removeView(this)
            adViewHolder = null
            container = null
        }

        // Dynamic views should be created once here in order to properly apply other settings to them later
        if (adViewHolder == null) {
            // generateViewId gives ids that do not clash with resource ids. Each view gets one
            // before provideAdViewHolder and AdViewContainer receive them.
            bodyTitleTextView.id = View.generateViewId()
            titleTextView.id = View.generateViewId()
            iconView.id = View.generateViewId()
            mediaContainer.id = View.generateViewId()
            bodyTextView.id = View.generateViewId()
            actionButton.id = View.generateViewId()
            linearOptions.id = View.generateViewId()
            optionsViewGroup.id = View.generateViewId()
            warningTextView.id = View.generateViewId()

            // mediaContainer is passed in so the holder uses this cell's media view.
            adViewHolder = provideAdViewHolder(context, adHolder, AdPlacement.CHANNEL, mediaContainer)
            val currentAdViewHolder = requireNotNull(adViewHolder)
            // Only in this case does the ad view become this cell's parent, filling it in both
            // directions. Otherwise the cell's parent is left unchanged here.
            if (adHolder.shouldAddRootView) {
                currentAdViewHolder.adView.addView(this, LayoutHelper.createFrame(-1, -1))
            }

            // Right after the view holder was created, the below method can be called in order to
            // correctly hide and show some third party internal ad views
            fixVisibilityAdSubViews(adHolder)
            // Labels and badge layout are applied once at creation. fixViewIfNeeded applies them
            // again after binding.
            fixSponsoredAndAgeLabels(adHolder, ageTextView, sponsoredTextView, linearOptions)
            badgeDelegate.applyLayout(adHolder)

            // Properly apply all static settings to your dynamic Views
            titleTextView.apply {
                singleLine()
                endEllipsize()
            }

            // Arguments are positional, and many are TextViews. Swapping two of them still
            // compiles but binds the wrong assets to the wrong views, so the order must follow
            // AdViewContainer's parameter list.
            container = AdViewContainer(
                currentAdViewHolder,
                ageTextView,
                mediaContainer,
                actionButton,
                titleTextView,
                null,
                feedbackImageView,
                casChoicesView,
                sponsoredTextView,
                bodyTitleTextView,
                bodyTextView,
                warningTextView,
                priceTextView,
                iconView
            )
        } else {
            if (StorageGateway.isLogsEnabled) {
                Timber.d("createAdViewHolder() | already created, skip | adViewHolder: $adViewHolder, adHolder: $adHolder")
            }
        }

        return requireNotNull(adViewHolder)
    }

    /**
     * Runs on every bind pass. The body placeholder and the media ratio are always applied, but
     * the rest runs once per bound third-party ad. Own ads, or a repeated call, stop after the
     * ratio.
     */
    fun fixViewIfNeeded(adHolder: AdHolder) {
        // An empty body text gets a placeholder string, so the two-line body never shows blank.
        if (bodyTextView.text.isNullOrEmpty()) {
            bodyTextView.text = forkString(R.string.fork_ad_empty_description_placeholder)
        }
        // applyMediaAspectRatio returns at once for the same holder instance, so calling it on
        // every pass costs nothing after the first.
        applyMediaAspectRatio(adHolder)

        if (alreadyViewFixed || !adHolder.isThirdPartyAd) {
            if (StorageGateway.isLogsEnabled) {
                Timber.d("fixViewIfNeeded() | early return | alreadyViewFixed: $alreadyViewFixed")
            }
            return
        }

        // Visibility and labels are recomputed here, and visibility once more through
        // refreshVisibilityForBoundAd near the end.
        fixVisibilityAdSubViews(adHolder)
        fixSponsoredAndAgeLabels(adHolder, ageTextView, sponsoredTextView, linearOptions)
        // Reaching this line needs createAdViewHolder to have run first, because requireNotNull
        // throws otherwise.
        val currentAdViewHolder = requireNotNull(adViewHolder)
        if (BuildVars.LOGS_ENABLED) {
            printViewHierarchy(currentAdViewHolder.adView)
        }
        fixFeedbackIcon(currentAdViewHolder)
        // When the ad view holds an ImageView with this fixed id, it and its parent are set to
        // 0.02 alpha. Alpha does not affect touch dispatch, so they stay laid out and touchable,
        // and the container is told to forward to the view.
        val badgeView = currentAdViewHolder.adView.findViewById<ImageView>(0x47470002)
        if (badgeView != null) {
            badgeView.alpha = 0.02f
            (badgeView.parent as? View)?.alpha = 0.02f
            container?.providerForwardTarget = badgeView
            container?.providerForwardingActive = true
        }
        // When isTarget matches, the ad view's child at index 1 is taken as the network's feedback
        // view. It is made invisible, and a tap on this cell's own feedback icon calls
        // simulateFullClick on it. A present age label moves the sponsored text to start gravity.
        if (isTarget(currentAdViewHolder)) {
            if (!adHolder.adAssets.age.isNullOrEmpty()) {
                sponsoredTextView.gravity = Gravity.START
            }
            (currentAdViewHolder.adView.getChildAt(1) as? ImageView)?.let { feedbackView ->
                feedbackView.invisible()
                feedbackImageView.safeThrottledClick {
                    if (StorageGateway.isLogsEnabled) {
                        Timber.d("Ads AdChatMessageCell feedbackImageView.safeThrottledClick2")
                    }
                    feedbackView.simulateFullClick()
                }
            }
        }
        // When isVungle matches, fixVungleView runs first. The child at index 1 stays visible at
        // 0.02 alpha instead of being made invisible, and it receives the same forwarded click.
        if (isVungle(currentAdViewHolder)) {
            fixVungleView(currentAdViewHolder.adView)
            currentAdViewHolder.adView.getChildAt(1)?.let { feedbackView ->
                feedbackView.alpha = 0.02f
                feedbackImageView.safeThrottledClick {
                    if (StorageGateway.isLogsEnabled) {
                        Timber.d("Ads AdChatMessageCell feedbackImageView.safeThrottledClick3")
                    }
                    feedbackView.simulateFullClick()
                }
            }
        }
        refreshVisibilityForBoundAd(adHolder)
        // In small format the media box is positioned absolutely in this FrameLayout. Its top
        // margin can only be computed after the title row is laid out, so the computation waits
        // for the next pre-draw.
        if (!AdsManager.isAdChatLargeFormatEnabled) {
            iconFrameLayout.doOnPreDraw { positionMediaBoxUnderTitleRow() }
        }
        badgeDelegate.applyLayout(adHolder)
        // Set last, so an exception earlier in the method lets the next call try again.
        alreadyViewFixed = true
    }

    /**
     * Diagnostics only. It returns at once when logging is off and changes no state.
     */
    fun logMediaStateOnVisible() {
        if (!StorageGateway.isLogsEnabled) return
        val media = mediaContainer.getChildAt(0)
        Timber.d(
            "Ads AdChatMessageCell onVisible() | " +
                "children: ${mediaContainer.childCount}, " +
                "media: ${media?.javaClass?.simpleName} ${media?.width}x${media?.height}, " +
                "slot: ${mediaContainer.width}x${mediaContainer.height}, " +
                "slotVisible: ${mediaContainer.visibility == VISIBLE}, " +
                "box: ${iconFrameLayout.width}x${iconFrameLayout.height}, " +
                "boxVisible: ${iconFrameLayout.visibility == VISIBLE}, " +
                "surface: ${hasSurfaceMediaContent(mediaContainer)}, " +
                "surfaceReady: ${hasReadySurfaceMedia(mediaContainer)}, " +
                "ratio: ${adHolder?.mediaAspectRatio}"
        )
    }

    fun refreshVisibilityForBoundAd(adHolder: AdHolder) {
        fixVisibilityAdSubViews(adHolder)
        if (!StorageGateway.isLogsEnabled) return
        Timber.d(
            "refreshVisibilityForBoundAd() | " +
                "placement: CHANNEL, " +
                "provider: ${adHolder.provider?.rawName ?: "unknown"}, " +
                "hasMediaCreative: ${adHolder.hasMediaCreative}, " +
                "isAppInstall: ${adHolder.isAppInstall}, " +
                "mediaVisible: ${mediaContainer.visibility == VISIBLE}, " +
                "iconFrameVisible: ${iconFrameLayout.visibility == VISIBLE}"
        )
    }

    /**
     * Acts only for an own ad whose image is an OwnAdImage and whose own-ad media view exists. It
     * skips when a real image is already shown. With no drawable it reloads at once. With a
     * LoadingDrawable it reloads at most every 5 s: bound at t=0, still loading at t=3000 it
     * skips, and at t=6000 it reloads and stamps 6000.
     */
    fun reloadOwnAdMediaIfNeeded() {
        val adHolder = adHolder ?: return
        if (adHolder.ownAd == null) return
        // Only a type check. The image is cast again at the reload below.
        adHolder.adAssets.image as? OwnAdImage ?: return
        val mediaView = adViewHolder?.ownAdView?.mediaImageView ?: return
        val drawable = mediaView.drawable
        if (drawable != null && drawable !is LoadingDrawable) return

        val now = System.currentTimeMillis()
        if (drawable != null && now - lastOwnAdMediaReloadTime < 5000L) return
        lastOwnAdMediaReloadTime = now
        if (StorageGateway.isLogsEnabled) {
            Timber.d("reloadOwnAdMediaIfNeeded() | restart own ad media load | adHolder:$adHolder")
        }
        (adHolder.adAssets.image as? OwnAdImage)?.let {
            // A null url is passed as an empty string, leaving the base64 thumb as the only
            // source.
            mediaView.loadFromWithBase64Thumb(it.url.orEmpty(), it.thumb)
        }
    }

    /**
     * The order matters. linearContainer must exist before iconFrameLayout can go into it, each
     * row before the views it holds, and iconFrameLayout before mediaContainer. setupColors runs
     * last because it touches every text view and the badge delegate.
     */
    init {
        closeIconDrawable = getThemedDrawable("drawableCloseIcon")
        currentBackgroundDrawable = getThemedDrawable("drawableMsgIn") as MessageDrawable
        currentBackgroundDrawable.alpha = 255

        linearContainer = LinearLayout(context).also { layout ->
            layout.orientation = LinearLayout.VERTICAL
            // The 68dp right margin matches the bubble's right edge in dispatchDraw and
            // isInsideBubble, which leaves a column for the close button.
            addView(
                layout,
                LayoutHelper.createFrame(
                    LayoutHelper.MATCH_PARENT,
                    LayoutHelper.MATCH_PARENT,
                    Gravity.NO_GRAVITY,
                    0f,
                    14f,
                    68f,
                    16f
                )
            )
        }

        iconFrameLayout = AdMediaFrameLayout(context).also { frameLayout ->
            frameLayout.cornerRadiusPx = dpToPx(4f).toFloat()
        }
        // The large-format flag is read only once here for placement. getTextRightMargin,
        // getMediaSlotHeight and other checks read it again at call time, so a change after
        // construction does not move this box.
        if (AdsManager.isAdChatLargeFormatEnabled) {
            iconFrameLayout.setMaxHeightPx(dpToPx(165))
            linearContainer.addView(
                iconFrameLayout,
                LayoutHelper.createLinear(
                    LayoutHelper.MATCH_PARENT,
                    165,
                    33f,
                    4f,
                    getTextRightMargin().toFloat(),
                    0f
                )
            )
        } else {
            // The 44dp square is pinned 38dp from the top and 86dp from the end of the cell,
            // outside the column.
            addView(
                iconFrameLayout,
                LayoutHelper.createFrame(
                    44,
                    44,
                    Gravity.TOP or Gravity.END,
                    0f,
                    38f,
                    86f,
                    0f
                )
            )
        }

        // A 4dp top margin only in large format, where the media box sits above this row.
        linearTitleContainer = LinearLayout(context).also { layout ->
            layout.orientation = LinearLayout.HORIZONTAL
            linearContainer.addView(
                layout,
                LayoutHelper.createLinear(
                    LayoutHelper.MATCH_PARENT,
                    LayoutHelper.WRAP_CONTENT,
                    33f,
                    if (AdsManager.isAdChatLargeFormatEnabled) 4f else 0f,
                    10f,
                    0f
                )
            )
        }

        // Zero width with weight 1, so the title takes whatever the options row leaves.
        titleTextView = AdDomainTextViewWithPlaceholder(context).also { textView ->
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
            textView.withMediumTypeface()
            linearTitleContainer.addView(
                textView,
                LayoutHelper.createLinear(
                    0,
                    LayoutHelper.WRAP_CONTENT,
                    1f,
                    Gravity.CENTER_VERTICAL,
                    0,
                    0,
                    16,
                    0
                )
            )
        }

        // Holds sponsored text (64dp), age text (36dp), the 11dp feedback container and the
        // options group, right-aligned at a fixed 16dp height.
        linearOptions = LinearLayout(context).also { layout ->
            layout.orientation = LinearLayout.HORIZONTAL
            layout.gravity = Gravity.END or Gravity.CENTER_VERTICAL
            linearTitleContainer.addView(
                layout,
                LayoutHelper.createLinear(
                    LayoutHelper.WRAP_CONTENT,
                    16,
                    Gravity.END or Gravity.CENTER_VERTICAL
                ).apply {
                    marginEnd = dpToPx(6)
                }
            )
        }

        // The layout width is fixed at 64dp, so the 144dp maxWidth does not widen it.
        sponsoredTextView = AdSponsoredTextViewWithPlaceholder(context).also { textView ->
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11f)
            textView.withMediumTypeface()
            textView.singleLine()
            textView.gravity = Gravity.END
            textView.endEllipsize()
            textView.includeFontPadding = false
            textView.maxWidth = dpToPx(144)
            linearOptions.addView(
                textView,
                LayoutHelper.createLinear(
                    64,
                    LayoutHelper.WRAP_CONTENT
                )
            )
        }

        ageTextView = TextView(context).also { textView ->
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11f)
            textView.withMediumTypeface()
            textView.singleLine()
            textView.gravity = Gravity.END
            textView.endEllipsize()
            textView.includeFontPadding = false
            linearOptions.addView(
                textView,
                LayoutHelper.createLinear(
                    36,
                    LayoutHelper.WRAP_CONTENT
                )
            )
        }

        feedbackImageView = ImageViewWithForbiddenSetImageBitmap(context)
        casChoicesView = CASChoicesView(context)

        // The wrapped casChoicesView goes in first and feedbackImageView second. The later child
        // is drawn on top and receives touches first.
        feedbackContainer = FrameLayout(context).also { container ->
            container.addView(
                createHiddenCasChoicesWrapper(context, casChoicesView),
                LayoutHelper.createFrame(
                    LayoutHelper.MATCH_PARENT,
                    LayoutHelper.MATCH_PARENT
                )
            )
            container.addView(
                feedbackImageView,
                LayoutHelper.createFrame(
                    LayoutHelper.MATCH_PARENT,
                    LayoutHelper.MATCH_PARENT
                )
            )
            linearOptions.addView(
                container,
                LayoutHelper.createLinear(
                    11,
                    11,
                    Gravity.CENTER_VERTICAL
                )
            )
        }

        // Kept invisible. fixVisibilityAdSubViews makes it invisible again on every pass.
        optionsViewGroup = LinearLayout(context).also { layout ->
            layout.orientation = LinearLayout.HORIZONTAL
            layout.setBackgroundColor(Color.TRANSPARENT)
            layout.gravity = Gravity.END or Gravity.CENTER_VERTICAL
            layout.invisible()

            linearOptions.addView(layout)
        }

        subtitleTextView = TextView(context).also { textView ->
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
            textView.singleLine()
            textView.endEllipsize()
            textView.visibility = GONE
            linearContainer.addView(
                textView,
                LayoutHelper.createLinear(
                    LayoutHelper.WRAP_CONTENT,
                    LayoutHelper.WRAP_CONTENT,
                    Gravity.TOP,
                    33,
                    0,
                    10,
                    0
                )
            )
        }

        // Capped at 165dp in large format and 44dp otherwise, following getMediaSlotHeight.
        mediaContainer = CASMediaView(context).also { frameLayout ->
            frameLayout.roundCorners(4f)
            frameLayout.maxHeight = dpToPx(getMediaSlotHeight())
            iconFrameLayout.addView(
                frameLayout,
                LayoutHelper.createFrame(
                    LayoutHelper.MATCH_PARENT,
                    LayoutHelper.MATCH_PARENT,
                    Gravity.CENTER_HORIZONTAL or Gravity.TOP
                )
            )
        }

        // The body column takes the remaining width through weight 1. In inline mode the icon is
        // appended after it on the right.
        bodyRow = LinearLayout(context).also { layout ->
            layout.orientation = LinearLayout.HORIZONTAL
            linearContainer.addView(
                layout,
                LayoutHelper.createLinear(
                    LayoutHelper.MATCH_PARENT,
                    LayoutHelper.WRAP_CONTENT
                )
            )
        }

        // A minimum height of 52dp keeps the row from collapsing when the body texts are short or
        // hidden.
        bodyContainer = LinearLayout(context).also { layout ->
            layout.orientation = LinearLayout.VERTICAL
            layout.minimumHeight = dpToPx(52)
            bodyRow.addView(
                layout,
                LayoutHelper.createLinear(
                    0,
                    LayoutHelper.WRAP_CONTENT,
                    1f
                )
            )
        }

        // All four body texts start with getTextRightMargin. applyTextRightMargin later rewrites
        // that margin depending on the icon slot.
        bodyTitleTextView = TextView(context).also { textView ->
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
            textView.withMediumTypeface()
            bodyContainer.addView(
                textView,
                LayoutHelper.createLinear(
                    LayoutHelper.MATCH_PARENT,
                    LayoutHelper.WRAP_CONTENT,
                    33f,
                    0f,
                    getTextRightMargin().toFloat(),
                    0f
                )
            )
        }

        bodyTextView = TextView(context).also { textView ->
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
            textView.maxLines = 2
            textView.endEllipsize()
            bodyContainer.addView(
                textView,
                LayoutHelper.createLinear(
                    LayoutHelper.MATCH_PARENT,
                    LayoutHelper.WRAP_CONTENT,
                    33f,
                    0f,
                    getTextRightMargin().toFloat(),
                    0f
                )
            )
        }

        priceTextView = TextView(context).also { textView ->
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
            textView.singleLine()
            textView.endEllipsize()
            bodyContainer.addView(
                textView,
                LayoutHelper.createLinear(
                    LayoutHelper.MATCH_PARENT,
                    LayoutHelper.WRAP_CONTENT,
                    33f,
                    0f,
                    getTextRightMargin().toFloat(),
                    0f
                )
            )
        }

        warningTextView = TextView(context).also { textView ->
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
            textView.maxLines = 2
            textView.endEllipsize()
            bodyContainer.addView(
                textView,
                LayoutHelper.createLinear(
                    LayoutHelper.MATCH_PARENT,
                    LayoutHelper.WRAP_CONTENT,
                    33f,
                    0f,
                    getTextRightMargin().toFloat(),
                    0f
                )
            )
        }

        // The background is transparent, so the button shows as text. The panel and separator
        // drawn in dispatchDraw give it its look.
        actionButton = Button(context).also { button ->
            button.gravity = Gravity.CENTER
            button.isAllCaps = true
            button.setPadding(0, 0, 0, 0)
            button.setBackgroundColor(Color.TRANSPARENT)
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            button.setTextColor(Theme.getColor(Theme.key_chats_actionBackground))
            linearContainer.addView(
                button,
                LayoutHelper.createLinear(
                    LayoutHelper.MATCH_PARENT,
                    36,
                    33f,
                    4f,
                    10f,
                    0f
                )
            )
        }

        // The icon starts in inline mode and GONE. refreshIconSlot decides its place and
        // visibility once an ad or avatar state is known.
        iconView = AdIconImageView(context)
        applyInlineIconLayout()
        iconView.visibility = GONE

        setupColors()
    }

    /**
     * Fills the icon only for own ads, or when no ad is given, and only while the icon is visible.
     * Third-party ads keep whatever their SDK set. A null holder, or a favicon without a url,
     * clears the image.
     */
    private fun bindOwnAdLogo(holder: AdHolder?) {
        if (iconView.visibility != VISIBLE) return
        if (holder != null && holder.isThirdPartyAd) return

        if (holder == null) {
            iconView.setImageDrawable(null)
            return
        }

        val logo = holder.ownAd?.assets?.favicon
        if (logo == null || logo.url.isNullOrEmpty()) {
            iconView.setImageDrawable(null)
            return
        }

        iconView.loadFromWithBase64Thumb(
            url = logo.url,
            base64 = logo.thumb
        )
    }

    /**
     * Recomputes every optional view from the holder. A warning hides the body text and shows the
     * warning instead. The price shows only for app-install ads. The media box shows when
     * needsMediaSquare accepts the holder and either the format is large or the ad has no icon.
     * The action button hides only for CAS native content with an empty call-to-action.
     */
    private fun fixVisibilityAdSubViews(holder: AdHolder) {
        optionsViewGroup.invisible()
        feedbackImageView.visibility = if (holder.adAssets.isFeedbackAvailable) VISIBLE else GONE

        holder.adAssets.apply {
            warningTextView.visibility = if (!warning.isNullOrEmpty()) VISIBLE else GONE
            priceTextView.visibility = if (!price.isNullOrEmpty() && holder.isAppInstall) VISIBLE else GONE
        }

        // In small format, an ad with an icon shows the icon instead of the media square, because
        // both would take the same corner.
        val showDefaultMedia = needsMediaSquare(holder, mediaContainer) &&
            (AdsManager.isAdChatLargeFormatEnabled || holder.adAssets.icon == null)
        mediaContainer.visibility = if (showDefaultMedia) VISIBLE else GONE
        // The frame's visibility follows mediaContainer's, so an empty frame never keeps its
        // space.
        iconFrameLayout.visibility = if (mediaContainer.visibility == VISIBLE) VISIBLE else GONE
        bodyTextView.visibility = if (holder.adAssets.warning.isNullOrEmpty()) VISIBLE else GONE
        actionButton.visibility = when {
            holder.casNativeContent != null && holder.adAssets.callToAction.isNullOrEmpty() -> GONE
            else -> VISIBLE
        }

        refreshIconSlot(holder)
    }

    /**
     * Coordinates are in this cell's space. iconView's edges are measured in that space only in
     * avatar mode, where the icon is a direct child of the cell, so mode 1 is checked first.
     */
    private fun isAvatarIconTouched(x: Float, y: Float): Boolean {
        return when {
            iconLayoutMode != 1 -> false
            iconView.visibility != VISIBLE -> false
            x < iconView.left || x > iconView.right -> false
            y < iconView.top || y > iconView.bottom -> false
            else -> true
        }
    }

    /**
     * When the chat reserves the avatar slot, the icon moves there and is always visible, and the
     * body texts keep the default right margin. Otherwise it sits inline and shows for an ad icon,
     * or for an own logo in large format. The text margin then drops to 10dp because the icon
     * takes that space: in small format 70dp becomes 10dp.
     */
    private fun refreshIconSlot(holder: AdHolder? = adHolder) {
        if (isAvatarSlotReservedByChat) {
            applyAvatarIconLayout()
            iconView.visibility = VISIBLE
            applyTextRightMargin(getTextRightMargin())
        } else {
            applyInlineIconLayout()
            val shouldShowOwnAdLogo = holder?.hasOwnLogo == true && AdsManager.isAdChatLargeFormatEnabled
            val shouldShowLogo = holder?.adAssets?.icon != null || shouldShowOwnAdLogo
            iconView.visibility = if (shouldShowLogo) VISIBLE else GONE
            applyTextRightMargin(if (shouldShowLogo) 10 else getTextRightMargin())
        }
        bindOwnAdLogo(holder)
        if (iconLayoutMode == 1) {
            refreshAvatarStandIn()
        }
    }

    /**
     * Compared by identity, so a new holder with equal data is still applied. Third-party ads get
     * a placeholder background until their media is drawn, and own ads get none.
     */
    private fun applyMediaAspectRatio(mediaRatioHolder: AdHolder) {
        if (this.mediaRatioHolder === mediaRatioHolder) return

        this.mediaRatioHolder = mediaRatioHolder
        mediaContainer.background = if (mediaRatioHolder.isThirdPartyAd) {
            adMediaPlaceholder(context, dpToPx(4f))
        } else {
            null
        }
        iconFrameLayout.mediaAspectRatio = mediaRatioHolder.mediaAspectRatio
        scheduleDrawnMediaShapeUpdate(mediaRatioHolder)
    }

    /**
     * The surface's own ratio, when available, wins over the sampled bitmap's ratio.
     */
    private fun drawnMediaShape(sample: MediaSample): Float {
        return sample.surfaceAspectRatio ?: sample.aspectRatio
    }

    /**
     * False when there is no child or no media surface. It is true only while a surface exists but
     * reports a ratio of 0.
     */
    private fun isSurfaceShapePending(): Boolean {
        val child = mediaContainer.getChildAt(0) ?: return false
        val surface = findMediaSurface(child) ?: return false
        return surfaceOwnAspectRatio(surface) == 0f
    }

    /**
     * Cancels any earlier watcher, then acts only for third-party ads in large format. The first
     * lambda yields true once a shape has been applied or the deadline has passed, and false
     * otherwise. The last lambda clears the field.
     */
    private fun scheduleDrawnMediaShapeUpdate(holder: AdHolder) {
        cancelDrawnMediaShapeUpdate()
        if (!holder.isThirdPartyAd || !AdsManager.isAdChatLargeFormatEnabled) return

        fun repaintSlotFill() {
            if (repaintEmptySlotFill(mediaContainer, context) && StorageGateway.isLogsEnabled) {
                Timber.d(
                    "Ads AdChatMessageCell empty slot fill repainted | network: " +
                        "${holder.casContentInfo?.sourceName}"
                )
            }
        }

        // applied takes the return of applyDrawnMediaShape, so it stays false when the drawn shape
        // equals the current ratio. refused limits the refusal log to once per schedule.
        var applied = false
        var refused = false
        // Gives the creative up to 10 seconds to report its drawn shape
        val deadline = SystemClock.uptimeMillis() + 10000L
        // The deadline uses uptime. Scheduling at uptime 1000 gives a deadline of 11000, and the
        // fallback sample is applied with shape 0 only on the first pre-draw after that.
        mediaShapeListener = ConditionalOneShotPreDrawListener.addConditionPreDrawListener(
            mediaContainer,
            {
                if (isSurfaceShapePending()) {
                    repaintSlotFill()
                    val expired = SystemClock.uptimeMillis() >= deadline
                    if (expired) {
                        // With shape 0 the ratio stays as reported, and only the backdrop and fill
                        // are refreshed from what was drawn.
                        val fallback = captureMediaSample(mediaContainer)
                        if (fallback != null) applyDrawnMediaShape(holder, fallback, 0f)
                        if (StorageGateway.isLogsEnabled) {
                            Timber.d(
                                "Ads AdChatMessageCell media shape kept | network: " +
                                    "${holder.casContentInfo?.sourceName}, reported: ${holder.mediaAspectRatio}, " +
                                    "surface fills the player"
                            )
                        }
                    }
                    expired
                } else {
                    val sample = captureMediaSample(mediaContainer)
                    // Without a sample the shape is 0, which isCreativeAspectRatio then judges.
                    // Rejected shapes repaint the fill and keep waiting until the deadline.
                    val shape = sample?.let { drawnMediaShape(it) } ?: 0f
                    if (sample != null && isCreativeAspectRatio(shape)) {
                        applied = applyDrawnMediaShape(holder, sample, shape)
                        true
                    } else {
                        if (sample != null && !refused) {
                            refused = true
                            if (StorageGateway.isLogsEnabled) {
                                Timber.d(
                                    "Ads AdChatMessageCell media shape refused | network: " +
                                        "${holder.casContentInfo?.sourceName}, drawn: $shape"
                                )
                            }
                        }
                        repaintSlotFill()
                        SystemClock.uptimeMillis() >= deadline
                    }
                }
            },
            { !applied },
            { mediaShapeListener = null }
        )
    }

    /**
     * Safe to call when nothing is pending. The field is cleared either way.
     */
    private fun cancelDrawnMediaShapeUpdate() {
        mediaShapeListener?.removeListener()
        mediaShapeListener = null
    }

    /**
     * The content margin is updated before the icon moves so both reflect the same
     * avatarSlotWidth. invalidate then redraws the shifted bubble.
     */
    fun updateAvatarPlaceholder(isAvatarSlotReservedByChat: Boolean) {
        this.isAvatarSlotReservedByChat = isAvatarSlotReservedByChat
        isAvatarPlaceholderVisible = isAvatarSlotReservedByChat
        applyAvatarSlotToContent()
        refreshIconSlot()
        invalidate()
    }

    private fun refreshAvatarStandIn() {
        iconView.background = if (isIconToShow(iconView.drawable)) {
            null
        } else {
            ContextCompat.getDrawable(context, R.drawable.fork_ic_ads_42)
        }
    }

    /**
     * Does nothing when already in avatar mode. The icon is moved into this FrameLayout at bottom
     * start, 42dp with a 21dp corner radius, which makes it round.
     */
    private fun applyAvatarIconLayout() {
        if (iconLayoutMode == 1) return

        iconLayoutMode = 1
        iconView.scaleType = ImageView.ScaleType.CENTER_CROP
        iconView.roundCorners(21f)
        iconView.removeSelfFromParent()
        addView(
            iconView,
            LayoutHelper.createFrame(
                42,
                42,
                Gravity.BOTTOM or Gravity.START,
                6f, 0f, 0f, 2f
            )
        )
    }

    private fun applyInlineIconLayout() {
        if (iconLayoutMode == 2) return

        iconLayoutMode = 2
        iconView.scaleType = ImageView.ScaleType.FIT_CENTER
        iconView.background = null
        iconView.roundCorners(4f)
        iconView.removeSelfFromParent()
        bodyRow.addView(
            iconView,
            LayoutHelper.createLinear(
                44, 44, Gravity.TOP,
                0, 4, 20, 0
            )
        )
    }

    private fun positionMediaBoxUnderTitleRow() {
        // pointTmp2 is a shared buffer. The cell's top is read out before the second call
        // overwrites it.
        val parentLocation = AndroidUtilities.pointTmp2
        getLocationOnScreen(parentLocation)
        val parentTop = parentLocation[1]

        linearTitleContainer.getLocationOnScreen(parentLocation)
        val titleBottomAbs = parentLocation[1] + linearTitleContainer.measuredHeight

        (iconFrameLayout.layoutParams as FrameLayout.LayoutParams).apply {
            // With the cell at screen y 400 and the title row at 414 and 30 px tall, the title
            // bottom is 444, so the margin is 44 px plus 2dp.
            topMargin = titleBottomAbs - parentTop + dpToPx(2)
            iconFrameLayout.layoutParams = this
        }
    }

    /**
     * The margin is given in dp. Layout params are reassigned only for views whose margin actually
     * changes, so no relayout is requested when nothing moves.
     */
    private fun applyTextRightMargin(margin: Int) {
        val px = dpToPx(margin)
        for (view in listOf(bodyTitleTextView, bodyTextView, priceTextView, warningTextView)) {
            val lp = view.layoutParams as? ViewGroup.MarginLayoutParams ?: continue
            if (lp.rightMargin != px) {
                lp.rightMargin = px
                view.layoutParams = lp
            }
        }
    }

    /**
     * Can be called again after a theme change. linkLine is checked against resourcesProvider so
     * the titles take its accent color, and body, accent and button colors come from the themed
     * keys.
     */
    fun setupColors() {
        if (linkLine == null) {
            linkLine = ReplyMessageLine(this)
        }
        linkLine?.check(null, null, null, resourcesProvider, 3)

        feedbackImageView.background = null
        titleTextView.setTextColor(linkLine!!.color)
        subtitleTextView.setTextColor(linkLine!!.color)
        val bodyColor = getThemedColor(Theme.key_chat_messageTextIn)
        bodyTitleTextView.setTextColor(bodyColor)
        bodyTextView.setTextColor(bodyColor)
        warningTextView.setTextColor(bodyColor)
        priceTextView.setTextColor(bodyColor)
        val accentColor = getThemedColor(Theme.key_featuredStickers_addButton)
        sponsoredTextView.setTextColor(accentColor)
        ageTextView.setTextColor(accentColor)
        feedbackImageView.setTint(accentColor)
        badgeDelegate.updateBadgePaintColor(accentColor)
        actionButton.setTextColor(getThemedColor(Theme.key_chats_actionBackground))
        invalidate()
    }

    /**
     * Draws in this order: bubble, close button, panel and separator, badge, then the children on
     * top. With a width of 1080 px at 3x density and the avatar slot shown (144 px), the bubble
     * spans from 156 to 876.
     */
    override fun dispatchDraw(canvas: Canvas) {
        val avatarOffset = avatarSlotWidth
        val bubbleWidth = measuredWidth - avatarOffset
        currentBackgroundDrawable.setBounds(
            avatarOffset + dpToPx(4),
            0,
            measuredWidth - dpToPx(68),
            measuredHeight
        )
        currentBackgroundDrawable.draw(canvas)

        // With no close icon drawable the method returns here, so nothing after this line is
        // drawn, children included.
        val closeIcon = closeIconDrawable ?: return
        // The close circle starts 8dp right of the bubble and is 32dp across, so its 16dp corner
        // radius makes it round.
        sideStartX = currentBackgroundDrawable.bounds.right + dpToPx(8).toFloat()
        rectCloseIconBackground[sideStartX, sideStartY, sideStartX + dpToPx(32)] =
            sideStartY + dpToPx(32)

        applyServiceShaderMatrix()
        canvas.drawRoundRect(
            rectCloseIconBackground,
            dpToPx(16).toFloat(),
            dpToPx(16).toFloat(),
            requireNotNull(getThemedPaint(if (sideButtonPressed) "paintChatActionBackgroundSelected" else "paintChatActionBackground"))
        )
        if (hasGradientService()) {
            canvas.drawRoundRect(
                rectCloseIconBackground,
                dpToPx(16).toFloat(),
                dpToPx(16).toFloat(),
                Theme.chat_actionBackgroundGradientDarkenPaint
            )
        }

        // The icon is first centered in the circle, then setDrawableBounds is called at 4dp inside
        // it. The canvas scale of 0.65 shrinks it about its own center.
        val iconCenterX = (sideStartX + dpToPx(16)).toInt()
        val iconCenterY = (sideStartY + dpToPx(16)).toInt()
        closeIcon.setBounds(
            iconCenterX - closeIcon.intrinsicWidth / 2,
            iconCenterY - closeIcon.intrinsicHeight / 2,
            iconCenterX + closeIcon.intrinsicWidth / 2,
            iconCenterY + closeIcon.intrinsicHeight / 2
        )
        BaseCell.setDrawableBounds(
            closeIcon,
            sideStartX + dpToPx(4).toFloat(),
            sideStartY + dpToPx(4).toFloat()
        )
        canvas.save()
        canvas.scale(0.65f, 0.65f, closeIcon.bounds.centerX().toFloat(), closeIcon.bounds.centerY().toFloat())
        closeIcon.draw(canvas)
        canvas.restore()

        // Checked on every frame so the panel colors follow theme changes without a separate call.
        if (linkLine == null) {
            linkLine = ReplyMessageLine(this)
        }
        linkLine?.check(null, null, null, resourcesProvider, 3)

        // Created once. Its additional-invalidate hook scales linearContainer with the same pivot,
        // because the child views are drawn after the canvas scale is restored.
        if (linkPreviewBounce == null) {
            linkPreviewBounce = ButtonBounce(this, 2f, 2f).apply {
                setAdditionalInvalidate { applyLinkPreviewBounceScale() }
            }
        }

        canvas.save()
        // With no avatar, no extra offset and 3x density, left is 60 px. A container 600 px tall
        // with a call-to-action gives top = 600 - 126 = 474. The rect then spans y 36 to 648, and
        // its width is bubbleWidth minus 102dp.
        val extra = getExtraTextX()
        val left = avatarOffset + dpToPx(4) + dpToPx(16) + extra
        val y = dpToPx(18)
        val top = linearContainer.measuredHeight - dpToPx(getActionAreaHeight())
        val bounce = linkPreviewBounce ?: throw IllegalArgumentException("Required value was null.")
        val scale = bounce.getScale(0.01f)
        canvas.scale(
            scale,
            scale,
            left + (bubbleWidth - dpToPx(102)) / 2f,
            y + (top + dpToPx(getActionAreaHeight())) / 2f
        )

        val rect = AndroidUtilities.rectTmp
        rect.set(
            left.toFloat(),
            (y - dpToPx(6)).toFloat(),
            (bubbleWidth - dpToPx(102) + left).toFloat(),
            (y + top + dpToPx(getActionAreaHeight() - 2)).toFloat()
        )
        // Corner radius is half the user's bubble radius, rounded down.
        val radius = floor((SharedConfig.bubbleRadius / 2.0f).toDouble()).toFloat()

        linkLine?.drawBackground(canvas, rect, radius, radius, radius, alpha)
        linkLine?.drawLine(canvas, rect, alpha)
        val selectorColor = (linkLine ?: throw IllegalArgumentException("Required value was null.")).backgroundColor
        // Created on the first draw. Later frames only recolor it when linkLine's background color
        // changes.
        if (linkPreviewSelector == null) {
            linkPreviewSelectorColor = selectorColor
            linkPreviewSelector = Theme.createRadSelectorDrawable(selectorColor, 0, 0)
            linkPreviewSelector?.callback = this
            Theme.setMaskDrawableRad(linkPreviewSelector, 3f, 6f, 6f, 3f)
            linkPreviewSelector?.callback = this
        } else if (linkPreviewSelectorColor != selectorColor) {
            linkPreviewSelectorColor = selectorColor
            Theme.setSelectorDrawableColor(linkPreviewSelector, selectorColor, true)
        }
        linkPreviewSelector!!.setBounds(
            rect.left.toInt(),
            rect.top.toInt(),
            rect.right.toInt(),
            rect.bottom.toInt()
        )
        linkPreviewSelector!!.draw(canvas)

        // A separator line at 18% alpha is drawn above the action area only when there is a
        // call-to-action, and it is at least 1 px tall.
        Theme.chat_instantViewPaint.color = linkLine!!.color
        val savedAlpha = Theme.chat_instantViewPaint.alpha
        Theme.chat_instantViewPaint.alpha = (savedAlpha * 0.18f).toInt()
        val hasCallToAction = !adHolder?.adAssets?.callToAction.isNullOrEmpty()
        if (hasCallToAction) {
            canvas.drawRect(
                (left + dpToPx(10)).toFloat(),
                (y + top + dpToPx(2)).toFloat(),
                (left + bubbleWidth - dpToPx(72) - dpToPx(37)).toFloat(),
                (y + top + dpToPx(2) + AndroidUtilities.dp(0.66f).coerceAtLeast(1)).toFloat(),
                Theme.chat_instantViewPaint
            )
        }
        canvas.restore()
        badgeDelegate.draw(canvas)
        super.dispatchDraw(canvas)
    }

    /**
     * Lets the selector's ripple animation invalidate this view.
     */
    override fun verifyDrawable(who: Drawable): Boolean {
        return who === linkPreviewSelector || super.verifyDrawable(who)
    }

    /**
     * During a synthetic click the event passes straight through, so forwarded clicks are not
     * mistaken for new taps. ACTION_DOWN inside the panel starts the press, and ACTION_UP decides
     * whether a click is sent.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (container?.syntheticClickInProgress == true) {
            return super.dispatchTouchEvent(event)
        }
        val x = event.x
        val y = event.y
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (linkPreviewSelector?.bounds?.contains(x.toInt(), y.toInt()) == true) {
                    linkPreviewSelector?.setHotspot(x, y)
                    linkPreviewSelector?.state = pressedState
                    linkPreviewBounce?.isPressed = true
                    instantPressed = true
                }
                invalidate()
            }

            MotionEvent.ACTION_MOVE -> {
                if (instantPressed) {
                    linkPreviewSelector?.setHotspot(x, y)
                }
                invalidate()
            }

            MotionEvent.ACTION_CANCEL -> {
                instantPressed = false
                sideButtonPressed = false
                linkPreviewSelector?.state = StateSet.NOTHING
                linkPreviewBounce?.isPressed = false
                invalidate()
            }

            MotionEvent.ACTION_UP -> {
                // Tested at the lift point, not the down point. A press that slides out of the
                // panel sends no click.
                val wasPressed = linkPreviewSelector?.bounds?.contains(x.toInt(), y.toInt()) == true
                // Runs on every ACTION_UP while a container exists. A tap it uses for sound
                // control sends no ad click.
                val soundToggled = container?.let { handTapToSoundControl(it, event) } == true
                // A tap counts when it lifts inside the panel or on the avatar icon, and lands on
                // neither the badge nor the close area.
                val handledAsTap = (wasPressed || isAvatarIconTouched(x, y)) &&
                    !soundToggled &&
                    !isChatBadgeHit(event.rawX, event.rawY) &&
                    !checkIfCloseIconWasTouched(x, y)
                if (handledAsTap) {
                    val now = System.currentTimeMillis()
                    if (now - lastClickTime >= 500L) {
                        lastClickTime = now
                        // Posted so the click runs after the current touch dispatch has finished.
                        post {
                            container?.let { dispatchAdClickThroughRoot(it) }
                        }
                    }
                }
                linkPreviewSelector?.state = StateSet.NOTHING
                linkPreviewBounce?.isPressed = false
                instantPressed = false
                invalidate()
            }
        }
        // Returning true while pressed keeps the gesture here even when no child consumed it.
        return super.dispatchTouchEvent(event) || instantPressed
    }

    fun isChatBadgeHit(rawX: Float, rawY: Float): Boolean {
        return badgeDelegate.isHit(rawX, rawY)
    }

    /**
     * Uses handleFeedbackViewTouchEvent on iconView, wherever the icon currently sits.
     */
    fun isAvatarHit(event: MotionEvent): Boolean {
        return handleFeedbackViewTouchEvent(iconView, event)
    }

    /**
     * Turns raw screen coordinates into cell coordinates through the shared pointTmp2 buffer. It
     * then tests the bubble, the avatar icon and the close area.
     */
    fun isTouchableAreaHit(rawX: Float, rawY: Float): Boolean {
        val location = AndroidUtilities.pointTmp2
        getLocationOnScreen(location)
        val x = rawX - location[0]
        val y = rawY - location[1]
        return isInsideBubble(x, y) || isAvatarIconTouched(x, y) || checkIfCloseIconWasTouched(x, y)
    }

    fun setChatBadgePressed(pressed: Boolean) {
        badgeDelegate.setPressed(pressed)
    }

    fun resetChatBadgePressed() {
        badgeDelegate.resetPressed()
    }

    /**
     * Handles only the close button. A press is kept only while the finger stays in the close
     * area. Lifting inside plays the click sound (0 is SoundEffectConstants.CLICK) and opens the
     * premium dialog for DISABLE_ADS.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y
        var handled = false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                handled = checkIfCloseIconWasTouched(x, y)
                sideButtonPressed = handled
            }

            MotionEvent.ACTION_MOVE -> {
                if (sideButtonPressed) {
                    handled = checkIfCloseIconWasTouched(x, y)
                    if (!handled) {
                        sideButtonPressed = false
                    }
                }
                invalidate()
            }

            MotionEvent.ACTION_CANCEL -> {
                if (sideButtonPressed) {
                    sideButtonPressed = false
                }
                invalidate()
            }

            MotionEvent.ACTION_UP -> {
                if (sideButtonPressed) {
                    sideButtonPressed = false
                    // The area is checked again at lift, so releasing outside cancels the action.
                    handled = checkIfCloseIconWasTouched(x, y)
                    if (handled) {
                        playSoundEffect(0)
                        val fragment = LaunchActivity.getLastFragment()
                        ForkPremiumHelper.showPremiumRequiredDialog(
                            fragment = fragment,
                            feature = ForkPremiumFeatureData.DISABLE_ADS
                        ) {}
                    }
                }
                invalidate()
            }
        }
        return handled || super.onTouchEvent(event)
    }

    /**
     * When the parent is allowed to intercept again during a panel press, the press is cleared so
     * the selector and bounce do not stay stuck down.
     */
    override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        if (!disallowIntercept && instantPressed) {
            instantPressed = false
            sideButtonPressed = false
            linkPreviewSelector?.state = StateSet.NOTHING
            linkPreviewBounce?.isPressed = false
            invalidate()
        }
        super.requestDisallowInterceptTouchEvent(disallowIntercept)
    }

    /**
     * Uses the same pivot as the canvas scale in dispatchDraw, shifted into linearContainer's
     * coordinates by subtracting its left and top. This makes the text shrink with the panel.
     */
    private fun applyLinkPreviewBounceScale() {
        val bounce = linkPreviewBounce ?: return
        val avatarOffset = avatarSlotWidth
        val bubbleWidth = measuredWidth - avatarOffset
        val left = avatarOffset + dpToPx(4) + dpToPx(16) + getExtraTextX()
        val y = dpToPx(18)
        val top = linearContainer.measuredHeight - dpToPx(getActionAreaHeight())
        linearContainer.pivotX = left + (bubbleWidth - dpToPx(102)) / 2f - linearContainer.left
        linearContainer.pivotY = y + (top + dpToPx(getActionAreaHeight())) / 2f - linearContainer.top
        linearContainer.setScale(bounce.getScale(0.01f))
    }

    private fun applyAvatarSlotToContent() {
        (linearContainer.layoutParams as? LayoutParams)?.let { params ->
            val leftMargin = avatarSlotWidth
            // Params are reassigned only on change to avoid a needless relayout.
            if (params.leftMargin != leftMargin) {
                params.leftMargin = leftMargin
                linearContainer.layoutParams = params
            }
        }
    }

    /**
     * Uses the same edges as the bubble bounds in dispatchDraw: avatarSlotWidth plus 4dp on the
     * left, and the width minus 68dp on the right.
     */
    private fun isInsideBubble(x: Float, y: Float): Boolean {
        return x >= avatarSlotWidth + dpToPx(4) &&
            x <= measuredWidth - dpToPx(68) &&
            y >= 0f &&
            y <= measuredHeight
    }

    /**
     * The touch area reaches 24dp left of and above the circle, 8dp past its right edge and 6dp
     * below it. That makes it 64dp wide and 62dp tall around the 32dp circle.
     */
    private fun checkIfCloseIconWasTouched(x: Float, y: Float): Boolean {
        return x >= sideStartX - dpToPx(24) &&
            x <= sideStartX + dpToPx(40) &&
            y >= sideStartY - dpToPx(24) &&
            y <= sideStartY + dpToPx(38)
    }

    private fun applyServiceShaderMatrix() {
        applyServiceShaderMatrix(measuredWidth, backgroundHeight, x, viewTop)
    }

    /**
     * The provider's paint wins, with the global theme paint used when the provider has none.
     */
    private fun getThemedPaint(key: String) = resourcesProvider.getPaint(key) ?: Theme.getThemePaint(key)

    private fun hasGradientService() = resourcesProvider.hasGradientService()

    private fun applyServiceShaderMatrix(w: Int, h: Int, translationX: Float, translationY: Float) {
        resourcesProvider.applyServiceShaderMatrix(w, h, translationX, translationY)
    }

    private fun getThemedColor(key: Int) = Theme.getColor(key, resourcesProvider)

    private fun getThemedDrawable(key: String) = resourcesProvider.getDrawable(key) ?: Theme.getThemeDrawable(key)

    /**
     * Bubble radius 15 or more gives 2dp, 11 to 14 gives 1dp, and smaller radii give 0.
     */
    private fun getExtraTextX(): Int {
        val bubbleRadius = SharedConfig.bubbleRadius
        return when {
            bubbleRadius >= 15 -> AndroidUtilities.dp(2)
            bubbleRadius >= 11 -> AndroidUtilities.dp(1)
            else -> 0
        }
    }

    /**
     * The right margin in dp for body texts. 70 in small format leaves room for the 44dp media
     * square beside them.
     */
    private fun getTextRightMargin(): Int = if (AdsManager.isAdChatLargeFormatEnabled) {
        20
    } else {
        70
    }

    private fun getMediaSlotHeight(): Int = if (AdsManager.isAdChatLargeFormatEnabled) {
        165
    } else {
        44
    }

    /**
     * The action area is 42dp only with a non-empty call-to-action. It sets the panel's bottom,
     * its scale pivot and whether the separator is drawn.
     */
    private fun getActionAreaHeight(): Int {
        return if (adHolder?.adAssets?.callToAction?.isNotEmpty() == true) 42 else 0
    }
}
