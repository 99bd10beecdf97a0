/*
 * Builds a compact native-ad row for the bot placement: a 44dp media square or a large icon on the
 * left, a title with sponsored, age and feedback badges on top, then body or warning text, price,
 * advertiser domain and an action button. createAdViewHolder binds these views to an AdViewHolder
 * from provideAdViewHolder, rebuilding it when the ad type no longer fits, and wraps them in an
 * AdViewContainer. fixViewIfNeeded is then called for each bound ad to fill empty text, toggle
 * visibility and wire third-party click forwarding. Media painting is tracked through
 * drawnMediaAdHolder, drawnMediaContent and the layout flags, and is retried on pre-draw for up to
 * MEDIA_CONTENT_WAIT_MILLIS until the creative shows. The badge row is drawn and hit-tested
 * through badgeDelegate, whose touch methods are exposed to the caller.
 */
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
import com.dalsaLix.fork.extensions.toThemedColor
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.ui.common.SizableWrappedDrawable
import com.dalsaLix.utils.roundCorners
import com.dalsaLix.utils.extentions.common.endEllipsize
import com.dalsaLix.utils.extentions.common.gone
import com.dalsaLix.utils.extentions.common.invisible
import com.dalsaLix.utils.extentions.common.removeSelfFromParent
import com.dalsaLix.utils.extentions.common.safeThrottledClick
import com.dalsaLix.utils.extentions.common.setTint
import com.dalsaLix.utils.extentions.common.singleLine
import com.dalsaLix.utils.extentions.common.visible
import com.dalsaLix.utils.extentions.common.withMediumTypeface
import com.dalsaLix.utils.extentions.delegate.unsafeLazy

import org.telegram.messenger.BuildVars
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.LayoutHelper

import timber.log.Timber

class ForkAdBotView(
    context: Context
) : FrameLayout(context) {

    /**
     * Lazy because it reads views declared further down; its first access is in setupColors at the
     * end of init, when all those fields are already assigned. The whole feedback container is
     * passed as the feedback view, and the inner image is the bubble anchor.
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
     * Capped at 44dp each way to match the 44x44 frame it sits in; the placeholder background
     * stays until applyDrawnMediaState or the timeout path replaces it.
     */
    private val mediaContainer = CASMediaView(context).apply {
        imageScaleType = ImageView.ScaleType.CENTER_CROP
        roundCorners(4f)
        background = adMediaPlaceholder(context, dpToPx(4f))
        maxWidth = dpToPx(44)
        maxHeight = dpToPx(44)
    }

    // Overlay that shows a stand-in poster above the media slot.
    private val mediaStandIn = mediaStandInOverlay(context, dpToPx(4f))

    /**
     * Clips the media view and the overlay to the same 4dp radius; they are added in this order so
     * the overlay paints on top.
     */
    private val mediaFrame = RoundedMediaFrame(context).apply {
        cornerRadiusPx = dpToPx(4f).toFloat()
        addView(mediaContainer, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(mediaStandIn, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    private val titleTextView: TextView = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        withMediumTypeface()
        singleLine()
        endEllipsize()
        TextViewCompat.setLineHeight(this, dpToPx(20))
    }

    private val linearOptions: LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL or Gravity.END
    }

    /**
     * Capped at 144dp so a long sponsored label ellipsizes instead of pushing the age label and
     * feedback icon out of the options row.
     */
    private val sponsoredTextView: TextView = AdSponsoredTextViewWithPlaceholder(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
        withMediumTypeface()
        gravity = Gravity.BOTTOM or Gravity.END
        singleLine()
        endEllipsize()
        includeFontPadding = false
        maxWidth = dpToPx(144)
    }

    private val ageTextView: TextView = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
        withMediumTypeface()
        singleLine()
        gravity = Gravity.BOTTOM or Gravity.END
        endEllipsize()
        includeFontPadding = false
    }

    /**
     * The visible feedback icon; it covers the hidden choices wrapper in feedbackContainer and
     * receives the forwarded clicks set up in fixViewIfNeeded.
     */
    private val feedbackImageView: ImageViewWithForbiddenSetImageBitmap = ImageViewWithForbiddenSetImageBitmap(context)

    private val casChoicesView: CASChoicesView = CASChoicesView(context)

    /**
     * Stacks the hidden choices view under feedbackImageView at the same full size, so both share
     * the 11x11 slot in the options row.
     */
    private val feedbackContainer = FrameLayout(context).apply {
        addView(
            createHiddenCasChoicesWrapper(context, casChoicesView),
            LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        )
        addView(feedbackImageView, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Starts invisible rather than gone so it keeps its place in linearOptions;
     * fixVisibilityAdSubViews hides it again on every bind.
     */
    private val optionsViewGroup = FrameLayout(context).apply {
        setBackgroundColor(Color.TRANSPARENT)
        invisible()
    }

    private val linearHorizontalCentralBodyContainer = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }

    /**
     * Moved between the root frame (large layout) and the body row (small layout) by the
     * apply*IconLayout methods; it has only one parent at a time.
     */
    private val appIconImageView = AdIconImageView(context)

    private val bodyTextView: TextView = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        maxLines = 1
        endEllipsize()
        TextViewCompat.setLineHeight(this, dpToPx(18))
    }

    private val warningTextView: TextView = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        maxLines = 2
        endEllipsize()
    }

    private val priceTextView: TextView = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        singleLine()
        gravity = Gravity.CENTER_VERTICAL or Gravity.END
    }

    /**
     * The 240dp cap leaves the rest of the bottom row to actionButton, which takes the remaining
     * width by weight.
     */
    private val advertiserTextView: TextView = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        singleLine()
        endEllipsize()
        gravity = Gravity.CENTER_VERTICAL or Gravity.START
        includeFontPadding = false
        maxWidth = dpToPx(240)
        TextViewCompat.setLineHeight(this, dpToPx(18))
    }

    /**
     * Public so callers can reach it; zero padding and a transparent background make it render as
     * tinted text followed by the arrow from updateActionButtonArrow.
     */
    val actionButton: Button = Button(context).apply {
        gravity = Gravity.CENTER_VERTICAL or Gravity.END
        isAllCaps = false
        setPadding(0, 0, 0, 0)
        includeFontPadding = false
        compoundDrawablePadding = dpToPx(4)
        setBackgroundColor(Color.TRANSPARENT)
        typeface = Typeface.DEFAULT
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        setTextColor(toThemedColor(Theme.key_chats_actionBackground))
        TextViewCompat.setLineHeight(this, dpToPx(18))
    }

    /**
     * Null until createAdViewHolder builds one, and reset to null there when the bound ad type is
     * no longer compatible.
     */
    private var adViewHolder: AdViewHolder? = null
    var container: AdViewContainer? = null
    /**
     * The last ad passed to createAdViewHolder or fixViewIfNeeded; media and logging code read it,
     * so it is null before the first bind.
     */
    var adHolder: AdHolder? = null
        private set
    /**
     * Together with drawnMediaContent, this records what the slot was last painted for;
     * isMediaDrawnFor needs both to match before it skips media work.
     */
    private var drawnMediaAdHolder: AdHolder? = null
    private var drawnMediaContent: View? = null
    /**
     * True once the slot layout used a positive aspect ratio from the drawable, a sample or a
     * video; applyDrawnMediaState lays out from a sample only while this is false.
     */
    private var isMediaLayoutSettled: Boolean = false
    /**
     * Set when a relayout happened inside applyDrawnMediaState; the pre-draw listener's second
     * callback returns false while it is set.
     */
    private var mediaRelaidFromSnapshot: Boolean = false
    /**
     * The last ratio coverSlotWithVideo laid out for; null forces the next call to lay out again,
     * which is why applyMediaContentState clears it.
     */
    private var coveredVideoAspectRatio: Float? = null
    /**
     * The result of the last applyMediaBalancedLayout; when true the creative fills the slot and
     * nothing is painted behind it.
     */
    private var mediaCoversSlot: Boolean = true
    private var mediaContentStateListener: ConditionalOneShotPreDrawListener? = null
    /**
     * Zero matches neither ICON_LAYOUT_LARGE nor ICON_LAYOUT_SMALL, so the first apply*IconLayout
     * call in init always takes effect.
     */
    private var iconLayoutMode: Int = 0
    var popupMenuIsShown: Boolean = false
        set(value) {
            field = value
            // The background drawable is rebuilt on every change, whatever the new value.
            applyRoundedRippleBackground()
            if (StorageGateway.isLogsEnabled()) {
                Timber.d("popupMenuIsShown changed | new value: $value")
            }
        }

    init {
        // Media square: 44x44dp, 11dp from the left edge, vertically centred.
        addView(
            mediaFrame,
            LayoutHelper.createFrame(44, 44, Gravity.CENTER_VERTICAL, 11, 0, 0, 0)
        )

        val adContentContainer = FrameLayout(context)
        // Left margin 67 = 11 (media margin) + 44 (media width) + 12 (gap), so the text starts
        // just right of the media square.
        addView(adContentContainer, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL, 67, 3, 8, 2))

        adContentContainer.addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                // The title takes weight 1 with a 4dp end margin; the options row wraps its
                // content at a height of 16dp on the end side.
                addView(titleTextView, LayoutHelper.createLinear(0, LayoutParams.WRAP_CONTENT, 1f, Gravity.CENTER_VERTICAL, 0, 0, 4, 0))
                addView(linearOptions, LayoutHelper.createLinear(LayoutParams.WRAP_CONTENT, 16, Gravity.CENTER_VERTICAL or Gravity.END, 0, 0, 0, 0))
            },
            LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP, 0, 0, 0, 0)
        )

        // Order of the options row: sponsored label, age label fixed at 36dp, the 11x11 feedback
        // container, then the options group.
        linearOptions.addView(sponsoredTextView, LayoutHelper.createLinear(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END))
        linearOptions.addView(ageTextView, LayoutHelper.createLinear(36, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        linearOptions.addView(feedbackContainer, LayoutHelper.createLinear(11, 11, Gravity.CENTER_VERTICAL))
        linearOptions.addView(optionsViewGroup)

        adContentContainer.addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(linearHorizontalCentralBodyContainer)
            },
            LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 18, 0, 0)
        )
        // Puts the small icon at index 0 of the body row; because it is inserted at index 0, it
        // stays first even though the body column is added afterwards.
        applySmallIconLayout()
        linearHorizontalCentralBodyContainer.addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL

            addView(bodyTextView)
            addView(warningTextView)
        }, LayoutHelper.createLinear(0, LayoutParams.WRAP_CONTENT, 1f, Gravity.NO_GRAVITY, 0, 0, 0, 0))

        linearHorizontalCentralBodyContainer.addView(priceTextView, LayoutHelper.createLinear(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))

        // setupColors at the end of init builds this arrow again with the current tint. The next
        // statement relies on child 1 of adContentContainer being the vertical block added above,
        // with the title row as child 0.
        updateActionButtonArrow()

        (adContentContainer.getChildAt(1) as LinearLayout).addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(advertiserTextView, LayoutHelper.createLinear(LayoutParams.WRAP_CONTENT, 18, Gravity.CENTER_VERTICAL or Gravity.START, 0, 0, 0, 0))
            // Weight 1 lets the button fill whatever the advertiser text leaves, and END gravity
            // pushes its text and arrow to the right edge.
            addView(actionButton, LayoutHelper.createLinear(0, 18, 1f, Gravity.CENTER_VERTICAL or Gravity.END, 0, 0, 0, 0))
        })

        // This is also the first access to badgeDelegate, made after every view it takes has been
        // assigned.
        setupColors()
    }

    /**
     * Reuses the existing holder when isCompatibleWith holds and builds a new one otherwise; it
     * returns a non-null holder or throws from requireNotNull.
     */
    fun createAdViewHolder(adHolder: AdHolder) : AdViewHolder {
        this.adHolder = adHolder

        val existingHolder = adViewHolder
        if (existingHolder != null && !existingHolder.isCompatibleWith(adHolder)) {
            if (StorageGateway.isLogsEnabled()) {
                Timber.d(
                    "Ads createAdViewHolder() | recreating due to ad type change | " +
                        "existing: $existingHolder, adHolder: $adHolder"
                )
            }
            // Detaches the old holder's ad view from its parent, and if this view was hosted
            // inside that ad view, takes it out too so it can be added to the new one.
            existingHolder.adView?.let { (it.parent as? ViewGroup)?.removeView(it) }
            (parent as? ViewGroup)?.takeIf { it === existingHolder.adView }?.removeView(this)
            adViewHolder = null
            container = null
        }

        if (this.adViewHolder == null) {
            // Fresh ids are assigned each time a holder is built, before the holder and the
            // container receive these views.
            advertiserTextView.also { it.id = View.generateViewId() }
            titleTextView.also { it.id = View.generateViewId() }
            appIconImageView.also { it.id = View.generateViewId() }
            mediaContainer.also { it.id = View.generateViewId() }
            bodyTextView.also { it.id = View.generateViewId() }
            actionButton.also { it.id = View.generateViewId() }
            optionsViewGroup.also { it.id = View.generateViewId() }
            warningTextView.also { it.id = View.generateViewId() }

            // adViewHolder is assigned inside also before the null check, so a null result from
            // the factory is stored and then requireNotNull throws.
            val viewHolder = requireNotNull(
                provideAdViewHolder(
                    context = context,
                    adHolder = adHolder,
                    adPlacement = AdPlacement.BOT,
                    mediaContainer = mediaContainer
                ).also { adViewHolder = it }
            )

            // Only in this case does this view go inside the holder's ad view, filling it;
            // otherwise it stays wherever the caller placed it.
            if (adHolder.shouldAddRootView) {
                viewHolder.adView.addView(this, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            }

            fixVisibilityAdSubViews(adHolder)

            if (StorageGateway.isLogsEnabled()) Timber.d("Ads createAdViewHolder() | isAppInstall: ${adHolder.isAppInstall}, icon:${adHolder.adAssets.icon}, image:${adHolder.adAssets.image}")

            // The container is dropped and rebuilt together with the holder, so it always refers
            // to the current holder.
            container = AdViewContainer(
                viewHolder,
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
        } else if (StorageGateway.isLogsEnabled()) {
            Timber.d("Ads createAdViewHolder() | already created, skip | adViewHolder: ${this.adViewHolder}, adHolder:$adHolder")
        }

        return requireNotNull(this.adViewHolder)
    }

    /**
     * Recomputes each sub-view's visibility from the ad's assets; it runs on every bind and every
     * fixViewIfNeeded so state from a previous ad does not carry over.
     */
    private fun fixVisibilityAdSubViews(adHolder: AdHolder) {
        optionsViewGroup.invisible()
        feedbackImageView.isVisible = adHolder.adAssets.isFeedbackAvailable
        // Without casNativeContent the button always shows; with it, the button shows only for a
        // non-empty callToAction, e.g. "" hides it and "Open" shows it.
        actionButton.isVisible = adHolder.casNativeContent?.let { !adHolder.adAssets.callToAction.isNullOrEmpty() } ?: true
        // Chooses between the large icon in the left square and the small icon in the body row;
        // the media frame is hidden when the icon takes the square.
        val iconInMediaSquare = isIconInMediaSquare(adHolder, mediaContainer)
        if (iconInMediaSquare) {
            applyLargeIconLayout()
        } else {
            applySmallIconLayout()
        }
        mediaFrame.isVisible = !iconInMediaSquare
        // Requires an icon, plus one of: the large layout, the ad's own logo, or a drawable that
        // isIconToShow accepts.
        appIconImageView.isVisible = adHolder.hasIcon &&
            (iconInMediaSquare || adHolder.hasOwnLogo || isIconToShow(appIconImageView.drawable))
        // The price shows only for app-install ads with a non-empty price.
        priceTextView.isVisible = !adHolder.adAssets.price.isNullOrEmpty() && adHolder.isAppInstall
        advertiserTextView.isVisible = !adHolder.adAssets.domain.isNullOrEmpty()

        // Warning and body are exclusive: a non-empty warning replaces the body line, otherwise
        // the body shows and the warning is gone.
        if (!adHolder.adAssets.warning.isNullOrEmpty()) {
            warningTextView.visible()
            bodyTextView.isVisible = false
        } else {
            warningTextView.gone()
            bodyTextView.isVisible = true
        }

        fixSponsoredAndAgeLabels(
            adHolder = adHolder,
            ageTextView = ageTextView,
            sponsoredTextView = sponsoredTextView,
            linearOptions = linearOptions
        )
        // Runs last so the badge layout sees the final state of the sponsored and age labels.
        badgeDelegate.applyLayout(adHolder)
    }

    /**
     * Called for each bind after the holder exists. It fills an empty title and body, sets up the
     * media slot, then applies visibility and, for third-party ads, provider-specific view
     * changes. Third-party ads need adViewHolder set, since requireNotNull throws otherwise.
     */
    fun fixViewIfNeeded(adHolder: AdHolder) {
        this.adHolder = adHolder
        feedbackImageView.isVisible = adHolder.adAssets.isFeedbackAvailable
        // Placeholder when the body text is empty
        if (bodyTextView.text.isNullOrEmpty()) {
            bodyTextView.text = forkString(R.string.fork_ad_empty_description_placeholder)
        }

        // The title comes from the ad assets only when nothing has written one already.
        if (titleTextView.text.isNullOrEmpty()) {
            titleTextView.text = adHolder.adAssets.title
        }
        titleTextView.isVisible = true

        // Own ads skip all media tracking: any pending pre-draw retry is cancelled, drawn state is
        // cleared, the overlay is hidden and both placeholder backgrounds are removed.
        if (adHolder.ownAd != null) {
            cancelMediaContentStateUpdate()
            clearDrawnMediaState()
            setMediaStandInVisible(false)
            mediaContainer.background = null
            appIconImageView.background = null
        } else {
            // Same ad and same slot child as last painted: only the scale type is applied again.
            // Otherwise the state is reset, laid out from the drawable, and the paint check is
            // scheduled.
            if (isMediaDrawnFor(adHolder)) {
                applyMediaScaleType(mediaContainer, ImageView.ScaleType.CENTER_CROP)
            } else {
                clearDrawnMediaState()
                applyMediaContentState()
                scheduleMediaContentStateUpdate()
            }

            // Shows fork_ic_ads_32 behind the large icon when the icon belongs in the square but
            // has no drawable worth showing.
            appIconImageView.background = if (
                isIconInMediaSquare(adHolder, mediaContainer) &&
                !isIconToShow(appIconImageView.drawable)
            ) {
                ContextCompat.getDrawable(context, R.drawable.fork_ic_ads_32)
            } else {
                null
            }

            loadAppIconIfMissing(appIconImageView, adHolder)
        }

        // Both paths run fixVisibilityAdSubViews; only third-party ads go on to the
        // provider-specific steps below.
        if (!adHolder.isThirdPartyAd) {
            fixVisibilityAdSubViews(adHolder)
            return
        }

        fixVisibilityAdSubViews(adHolder)

        val adMobAdView = requireNotNull(adViewHolder)
        if (BuildVars.LOGS_ENABLED) {
            adMobAdView.adView.printViewHierarchy()
        }

        adMobAdView.fixFeedbackIcon()

        // Makes the found view and its parent nearly transparent at 0.02 alpha while they stay in
        // the layout, and registers the view in the container as the target for forwarded touches.
        fun setupProviderForwardingIfNeeded(providerView: View?) {
            if (providerView == null) return

            providerView.alpha = 0.02f
            (providerView.parent as? View)?.alpha = 0.02f

            container?.providerForwardTarget = providerView
            container?.providerForwardingActive = true
        }

        // Looked up by a fixed id inside the holder's ad view; when it is absent, nothing is
        // forwarded.
        val providerView = adMobAdView.adView.findViewById<ImageView>(1195835394)
        setupProviderForwardingIfNeeded(providerView)

        val buttonText = actionButton.text.toString()

        // Uppercases only the first character, e.g. "install now" becomes "Install now"; the rest
        // of the text is left as it is.
        fun String.capitalizeRus(): String {
            return replaceFirstChar { it.uppercaseChar() }
        }

        // Empty button text is left untouched.
        if (buttonText.isNotEmpty()) {
            actionButton.text = buttonText.capitalizeRus()
        }

        // For isTarget ads, child 1 of the ad view, when it is an ImageView, is hidden and the
        // feedback icon click is passed on to it.
        fun setupTargetProvider() {
            val childView = adMobAdView.adView.getChildAt(1)
            (childView as? ImageView)?.let { imageView ->
                imageView.invisible()
                feedbackImageView.safeThrottledClick {
                    if (StorageGateway.isLogsEnabled()) Timber.d("Ads ForkAdBotView feedbackImageView onClick() 2")
                    imageView.performClick()
                }
            }
        }

        if (isTarget(adMobAdView)) {
            setupTargetProvider()
        }

        // For isVungle ads, after fixVungleView runs, any child at index 1 receives the feedback
        // icon click.
        fun setupVungleProvider() {
            adMobAdView.adView.fixVungleView()

            val childView = adMobAdView.adView.getChildAt(1)
            childView?.let { customView ->
                feedbackImageView.safeThrottledClick {
                    if (StorageGateway.isLogsEnabled()) Timber.d("Ads ForkAdBotView feedbackImageView onClick() 3")
                    customView.performClick()
                }
            }
        }

        if (isVungle(adMobAdView)) {
            setupVungleProvider()
        }
    }

    /**
     * Reads every theme color again; it is called at the end of init and is public so it can be
     * called after a theme change.
     */
    fun setupColors() {
        applyRoundedRippleBackground()
        feedbackImageView.background = null

        titleTextView.setTextColor(toThemedColor(Theme.key_chats_name))
        priceTextView.setTextColor(toThemedColor(Theme.key_chats_actionBackground))

        bodyTextView.setTextColor(toThemedColor(Theme.key_chats_message))
        warningTextView.setTextColor(toThemedColor(Theme.key_chats_message))

        advertiserTextView.setTextColor(toThemedColor(Theme.key_dialogTextGray4))

        actionButton.setTextColor(toThemedColor(Theme.key_chats_actionBackground))
        // Rebuilt here because the tint is fixed into the arrow drawable when it is created.
        updateActionButtonArrow()

        // One color serves the sponsored label, the age label, the feedback tint and the badge
        // paint, so the options row stays in a single tone.
        val ageTextColor = toThemedColor(Theme.key_featuredStickers_addButton)
        sponsoredTextView.setTextColor(ageTextColor)
        ageTextView.setTextColor(ageTextColor)
        feedbackImageView.setTint(ageTextColor)
        badgeDelegate.updateBadgePaintColor(ageTextColor)

        invalidate()
    }

    /**
     * onDraw runs before the children are dispatched, so the badge is painted beneath the child
     * views.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        badgeDelegate.draw(canvas)
    }

    /**
     * Hit testing and pressed state are left to the caller's touch handling; this view only
     * forwards the calls to the delegate.
     */
    fun isBotBadgeHit(x: Float, y: Float): Boolean = badgeDelegate.isHit(x, y)

    fun setBotBadgePressed(isPressed: Boolean) {
        badgeDelegate.setPressed(isPressed)
    }

    fun resetBotBadgePressed() {
        badgeDelegate.resetPressed()
    }

    /**
     * The first pass uses the drawable's aspect ratio, before anything is known to be painted; a
     * ratio of 0 leaves the layout unsettled so a later sample can relay it.
     */
    private fun applyMediaContentState() {
        val hasMedia = adHolder?.hasMediaCreative == true
        val aspectRatio = creativeDrawableAspectRatio(mediaContainer)
        isMediaLayoutSettled = aspectRatio > 0f
        // Cleared so the next coverSlotWithVideo call lays out again, even for a ratio used
        // earlier.
        coveredVideoAspectRatio = null
        mediaCoversSlot = applyMediaBalancedLayout(
            mediaContainer = mediaContainer,
            slotWidth = dpToPx(44),
            slotHeight = dpToPx(44),
            mediaAspectRatio = aspectRatio
        )
        // Returns the slot to the placeholder until a paint is confirmed.
        mediaContainer.background = adMediaPlaceholder(context, dpToPx(4f))
        setMediaStandInVisible(false)
        applyMediaScaleType(mediaContainer, ImageView.ScaleType.CENTER_CROP)
        if (StorageGateway.isLogsEnabled()) {
            Timber.d(
                "Ads ForkAdBotView applyMediaContentState() | hasMedia: $hasMedia, " +
                    "aspectRatio: $aspectRatio, coversSlot: $mediaCoversSlot, " +
                    "children: ${mediaContainer.childCount}"
            )
        }
    }

    // Lays the media slot out around a video surface; skipped when already laid out for the same aspect ratio.
    private fun coverSlotWithVideo(videoAspectRatio: Float) {
        // Derived from the surface ratio and the reported ratio (0 when adHolder is missing); a
        // result equal to the last one returns without layout, so repeated pre-draws do not
        // relayout each time.
        val aspectRatio = videoCoverAspectRatio(videoAspectRatio, adHolder?.mediaAspectRatio ?: 0f)
        if (aspectRatio == coveredVideoAspectRatio) return

        mediaCoversSlot = applyMediaBalancedLayout(
            mediaContainer = mediaContainer,
            slotWidth = dpToPx(44),
            slotHeight = dpToPx(44),
            mediaAspectRatio = aspectRatio,
            cover = true
        )
        isMediaLayoutSettled = true
        coveredVideoAspectRatio = aspectRatio
        // Marks that the layout changed during this pass; the pre-draw listener's second callback
        // reads this flag.
        mediaRelaidFromSnapshot = true
    }

    /**
     * Work is skipped only when isSameAd matches and the slot's first child is the same view
     * object recorded at marking; a swapped child forces a redo.
     */
    private fun isMediaDrawnFor(adHolder: AdHolder): Boolean {
        return drawnMediaAdHolder?.isSameAd(adHolder) == true &&
            drawnMediaContent == mediaContainer.getChildAt(0)
    }

    /**
     * Returns true when the slot is settled and recorded as drawn, false to retry on the next
     * pre-draw. With no sample and no ready surface it returns false; with a ready surface, or
     * with a captured sample, it returns true.
     */
    private fun applyDrawnMediaState(): Boolean {
        mediaRelaidFromSnapshot = false
        // Reset on each attempt so the flag reflects only a relayout made during this call.
        val sample = captureMediaSample(mediaContainer)
        if (sample == null) {
            // Nothing paintable yet: refresh the empty fill, decide whether to show the overlay,
            // then wait for the next attempt.
            if (!hasReadySurfaceMedia(mediaContainer)) {
                if (repaintEmptySlotFill(mediaContainer, context) && StorageGateway.isLogsEnabled()) {
                    Timber.d(
                        "Ads ForkAdBotView empty slot fill repainted | " +
                            "network: ${adHolder?.casContentInfo?.sourceName}"
                    )
                }

                // The stand-in covers surface content unless the network counts coverage against the impression.
                val held = hasSurfaceMediaContent(mediaContainer)
                setMediaStandInVisible(held && !countsCoverageAgainstImpression(
                    adHolder?.casContentInfo?.sourceName
                ))

                return false
            }

            // Surface media without a snapshot: lay the slot out for the surface's own aspect ratio.
            if (StorageGateway.isLogsEnabled()) {
                Timber.d(
                    "Ads ForkAdBotView applyDrawnMediaState() | surface media, no snapshot | " +
                        "slot: ${mediaContainer.width}x${mediaContainer.height}"
                )
            }
            // When findMediaSurface finds nothing, the relayout is skipped but the slot is still
            // marked drawn.
            findMediaSurface(mediaContainer)?.let { coverSlotWithVideo(it.surfaceOwnAspectRatio()) }
            setMediaStandInVisible(false)
            mediaContainer.background = null
            markMediaDrawn()
            return true
        }

        val videoAspectRatio = sample.surfaceAspectRatio
        val isCreative = isCreativeAspectRatio(sample.aspectRatio)
        // A video ratio takes precedence; otherwise a creative-shaped sample relays the slot only
        // if the earlier layout had no ratio.
        if (videoAspectRatio != null) {
            coverSlotWithVideo(videoAspectRatio)
        } else if (!isMediaLayoutSettled && sample.aspectRatio > 0f && isCreative) {
            // The slot was laid out before the creative's aspect ratio was known.
            mediaCoversSlot = applyMediaBalancedLayout(
                mediaContainer = mediaContainer,
                slotWidth = dpToPx(44),
                slotHeight = dpToPx(44),
                mediaAspectRatio = sample.aspectRatio
            )
            isMediaLayoutSettled = true
            mediaRelaidFromSnapshot = true
        }

        // What is painted behind the creative in the slot.
        val ground = when {
            // CREATIVE when the media covers the slot, leaving nothing visible behind it; WASH, a
            // backdrop built from the sampled bitmap, when a creative ratio fails
            // isSlotShapedMeasurement for the 44x44 slot; FILL in every other case.
            mediaCoversSlot -> SlotGround.CREATIVE

            isCreative && !isSlotShapedMeasurement(sample.aspectRatio, dpToPx(44), dpToPx(44)) ->
                SlotGround.WASH

            else -> SlotGround.FILL
        }

        if (StorageGateway.isLogsEnabled()) {
            val child = mediaContainer.getChildAt(0)
            val lp = child?.layoutParams
            Timber.d(
                "Ads ForkAdBotView applyDrawnMediaState() | coversSlot: $mediaCoversSlot, " +
                    "measured: ${sample.aspectRatio}, video: $videoAspectRatio, " +
                    "reported: ${adHolder?.mediaAspectRatio}, relaid: $mediaRelaidFromSnapshot, " +
                    "ground: ${ground.name.lowercase()}, " +
                    "slot: ${mediaContainer.width}x${mediaContainer.height}, " +
                    "child: ${child?.javaClass?.simpleName} ${child?.width}x${child?.height}, " +
                    "lp: ${lp?.width}x${lp?.height}"
            )
        }

        setMediaStandInVisible(false)
        mediaContainer.background = when (ground) {
            SlotGround.CREATIVE -> null
            SlotGround.WASH -> createMediaBackdrop(resources, sample.bitmap)
            SlotGround.FILL -> adMediaSlotFill()
        }
        // Recorded only after the background is chosen, so isMediaDrawnFor can skip this work on
        // the next bind.
        markMediaDrawn()
        return true
    }

    // Shows the stand-in poster over the media slot, or hides and clears it.
    private fun setMediaStandInVisible(visible: Boolean) {
        // The poster is built only when the overlay goes from not visible to visible, so repeated
        // calls while it is shown do not rebuild it.
        if (visible && mediaStandIn.visibility != VISIBLE) {
            // Falls back to 44dp before the slot is measured, e.g. a width of 0 gives dpToPx(44).
            val slotWidth = mediaContainer.width.takeIf { it > 0 } ?: dpToPx(44)
            val slotHeight = mediaContainer.height.takeIf { it > 0 } ?: dpToPx(44)
            val poster = standInPoster(adHolder, slotWidth, slotHeight)
            mediaStandIn.setImageBitmap(poster)
            if (StorageGateway.isLogsEnabled()) {
                Timber.d(
                    "Ads ForkAdBotView stand-in over slot | " +
                        "network: ${adHolder?.casContentInfo?.sourceName}, " +
                        "slot: ${mediaContainer.width}x${mediaContainer.height}, " +
                        "poster: ${poster != null}"
                )
            }
        } else if (!visible) {
            // Hiding drops the bitmap, so the overlay holds no image while it is unseen.
            mediaStandIn.setImageDrawable(null)
        }
        // INVISIBLE keeps the overlay's size within mediaFrame.
        mediaStandIn.visibility = if (visible) VISIBLE else INVISIBLE
    }

    // Records the ad and the slot content the media was drawn for.
    private fun markMediaDrawn() {
        // Both record the current adHolder and the current slot child at the moment of painting.
        drawnMediaAdHolder = adHolder
        drawnMediaContent = mediaContainer.getChildAt(0)
    }

    /**
     * removeListener detaches the pending retry; the field is cleared so a later cancel does
     * nothing.
     */
    private fun cancelMediaContentStateUpdate() {
        mediaContentStateListener?.let { listener ->
            listener.removeListener()
            mediaContentStateListener = null
        }
    }

    private fun clearDrawnMediaState() {
        drawnMediaAdHolder = null
        drawnMediaContent = null
    }

    /**
     * Cancels any earlier retry first, so this method keeps at most one listener. It skips a
     * missing adHolder or an ad that does not need the media square, tries once at once, and
     * registers the pre-draw retry only when that attempt fails.
     */
    private fun scheduleMediaContentStateUpdate() {
        cancelMediaContentStateUpdate()

        val currentAdHolder = adHolder ?: return
        if (!needsMediaSquare(currentAdHolder, mediaContainer)) {
            return
        }

        if (applyDrawnMediaState()) return

        // Keep retrying on pre-draw until the media is drawn or the wait runs out.
        val deadline = SystemClock.uptimeMillis() + MEDIA_CONTENT_WAIT_MILLIS
        // The deadline counts from uptime, e.g. a call at 5,000 ms gives up at 15,000 ms.
        // Returning true ends the listener and false keeps it for the next pre-draw; the third
        // callback clears the field when the listener ends.
        mediaContentStateListener = ConditionalOneShotPreDrawListener.addConditionPreDrawListener(
            mediaContainer,
            {
                if (applyDrawnMediaState()) {
                    true
                } else if (SystemClock.uptimeMillis() >= deadline) {
                    if (StorageGateway.isLogsEnabled()) {
                        Timber.d(
                            "Ads ForkAdBotView media wait timed out | " +
                                "network: ${adHolder?.casContentInfo?.sourceName}, " +
                                "slot: ${mediaContainer.width}x${mediaContainer.height}, " +
                                describeMediaSlot(mediaContainer)
                        )
                    }
                    // Give up and leave the slot on the plain fill.
                    setMediaStandInVisible(false)
                    // The timeout ends the listener without marking the media drawn, so the next
                    // fixViewIfNeeded schedules a fresh attempt.
                    mediaContainer.background = adMediaSlotFill()
                    true
                } else {
                    false
                }
            },
            { !mediaRelaidFromSnapshot },
            { mediaContentStateListener = null }
        )
    }

    /**
     * Large icon in place of the media square
     */
    private fun applyLargeIconLayout() {
        // The guard avoids removing and re-adding the icon on every bind.
        if (iconLayoutMode == ICON_LAYOUT_LARGE) return
        iconLayoutMode = ICON_LAYOUT_LARGE
        appIconImageView.removeSelfFromParent()
        appIconImageView.roundCorners(4f)
        // 46x46dp at the same 11dp left margin as the 44dp media frame, which
        // fixVisibilityAdSubViews hides in this mode.
        addView(
            appIconImageView,
            LayoutHelper.createFrame(46, 46, Gravity.CENTER_VERTICAL, 11, 0, 0, 0)
        )
    }

    /**
     * Compact icon before the ad body text
     */
    private fun applySmallIconLayout() {
        if (iconLayoutMode == ICON_LAYOUT_SMALL) return
        iconLayoutMode = ICON_LAYOUT_SMALL
        appIconImageView.removeSelfFromParent()
        appIconImageView.roundCorners(4.5f)
        // 15x15dp at index 0, before the body column, 1dp down and 4dp away from the text.
        linearHorizontalCentralBodyContainer.addView(
            appIconImageView,
            /* index = */ 0,
            LayoutHelper.createLinear(15, 15, Gravity.TOP or Gravity.NO_GRAVITY, 0, 1, 4, 0)
        )
    }

    private fun applyRoundedRippleBackground() {
        // Uses radius 18 for both values; called from setupColors and on each popupMenuIsShown
        // change.
        background = Theme.createRadSelectorDrawable(toThemedColor(Theme.key_listSelector), 18, 18)
    }

    private fun updateActionButtonArrow() {
        val tintColor = toThemedColor(Theme.key_chats_actionBackground)
        val arrowIcon = ContextCompat.getDrawable(context, R.drawable.fork_message_arrow)?.let { drawable ->
            SizableWrappedDrawable(DrawableCompat.wrap(drawable)).apply {
                // The bounds are fixed at 6x8dp, then the drawable is tinted with the action
                // color.
                setBounds(0, 0, dpToPx(6), dpToPx(8))
                DrawableCompat.setTint(this, tintColor)
            }
        }
        // The relative end slot puts the arrow after the text, on the opposite side in RTL
        // layouts.
        actionButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, arrowIcon, null)
    }

    private companion object {
        /**
         * Ten seconds of pre-draw retries before the slot falls back to adMediaSlotFill.
         */
        private const val MEDIA_CONTENT_WAIT_MILLIS = 10_000L
        private const val ICON_LAYOUT_LARGE = 1
        private const val ICON_LAYOUT_SMALL = 2
    }
}
