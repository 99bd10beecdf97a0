/*
 * Renders a dialog-list banner with a bold title, a linkified message, a secondary text button, a
 * filled primary button that can swap its label for a spinner, and an optional close icon. The
 * init block builds the view tree once and mirrors margins and gravity for RTL. bind then fills
 * the views from a DialogsBanner and wires the click callbacks. boundBanner and isBoundLoading act
 * as a cache so that a repeated bind with equal arguments does nothing; emoji-load callbacks and
 * onHidden clear it. updateColors reads the current theme, runs from init, and can run again to
 * repaint.
 */
package com.dalsaLix.ui.dialogs.banner

import android.content.Context
import android.graphics.PorterDuff
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dalsaLix.model.dialogs.DialogsBanner
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.Emoji
import org.telegram.messenger.LocaleController
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.AnimatedEmojiSpan
import org.telegram.ui.Components.LayoutHelper
import org.telegram.ui.Components.LinkSpanDrawable
import org.telegram.ui.Components.RadialProgressView

class DialogsActionBannerView(context: Context) : FrameLayout(context) {

    private val titleView = AnimatedEmojiSpan.TextViewEmojis(context)
    private val messageView = LinkSpanDrawable.LinksTextView(context)
    private val secondaryButton = TextView(context)
    private val primaryButton: FrameLayout
    private val primaryTextView = TextView(context)
    private val primaryProgressView = RadialProgressView(context)
    private val closeView = ImageView(context)
    private val contentView = LinearLayout(context)
    /**
     * Records the last bound banner, compared with ==, together with the loading flag. Setting
     * boundBanner to null forces the next bind to rebuild everything, even for an equal banner.
     */
    private var boundBanner: DialogsBanner? = null
    private var isBoundLoading = false

    init {
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        titleView.typeface = AndroidUtilities.bold()
        titleView.maxLines = 2
        titleView.ellipsize = TextUtils.TruncateAt.END

        messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
        messageView.maxLines = 3
        messageView.ellipsize = TextUtils.TruncateAt.END

        secondaryButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        secondaryButton.gravity = Gravity.CENTER
        secondaryButton.setSingleLine()
        secondaryButton.setPadding(AndroidUtilities.dp(8f), 0, AndroidUtilities.dp(8f), 0)

        primaryTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        primaryTextView.gravity = Gravity.CENTER
        primaryTextView.setSingleLine()

        primaryProgressView.setSize(AndroidUtilities.dp(16f))
        primaryProgressView.setStrokeWidth(2f)
        primaryProgressView.visibility = GONE

        // The label and the spinner share one centered frame. bind shows one of them at a time.
        // The label becomes INVISIBLE rather than GONE, so the button keeps the label's width and
        // does not shrink around the 24dp spinner.
        primaryButton = FrameLayout(context).apply {
            setPadding(AndroidUtilities.dp(16f), 0, AndroidUtilities.dp(16f), 0)
            addView(primaryTextView, LayoutHelper.createFrame(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER))
            addView(primaryProgressView, LayoutHelper.createFrame(24, 24, Gravity.CENTER))
        }

        closeView.setImageResource(R.drawable.msg_close)
        closeView.setPadding(AndroidUtilities.dp(6f), AndroidUtilities.dp(6f), AndroidUtilities.dp(6f), AndroidUtilities.dp(6f))
        closeView.contentDescription = LocaleController.getString(R.string.Close)
        closeView.visibility = GONE

        contentView.orientation = LinearLayout.VERTICAL
        contentView.clipChildren = false
        contentView.clipToPadding = false

        setPadding(AndroidUtilities.dp(9f), AndroidUtilities.dp(5f), AndroidUtilities.dp(9f), AndroidUtilities.dp(9f))
        clipToPadding = false
        clipChildren = false

        // Start-side alignment for the title, the message and the button row: RIGHT under RTL,
        // LEFT otherwise.
        val buttonGravity = if (LocaleController.isRTL) Gravity.RIGHT else Gravity.LEFT
        titleView.gravity = buttonGravity
        messageView.gravity = buttonGravity

        val buttons = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = buttonGravity or Gravity.CENTER_VERTICAL
            // The -8 start margin pulls the secondary button's 8dp padded text flush with the
            // title's edge. The primary button's 12 start margin is the gap between the two
            // buttons.
            addView(secondaryButton, LayoutHelper.createLinear(ViewGroup.LayoutParams.WRAP_CONTENT, 28, Gravity.CENTER_VERTICAL, if (LocaleController.isRTL) 0 else -8, 0, if (LocaleController.isRTL) -8 else 0, 0))
            addView(primaryButton, LayoutHelper.createLinear(ViewGroup.LayoutParams.WRAP_CONTENT, 28, Gravity.CENTER_VERTICAL, if (LocaleController.isRTL) 0 else 12, 0, if (LocaleController.isRTL) 12 else 0, 0))
        }

        contentView.addView(titleView, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        contentView.addView(messageView, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 2, 0, 0))
        contentView.addView(buttons, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 8, 0, 0))
        addView(contentView, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT.toFloat(), Gravity.TOP, 7f, 0f, 7f, 0f))
        // Places a 36dp close target in the top trailing corner. The negative margins push it past
        // the frame padding, and it can still draw there because clipping was turned off above.
        addView(closeView, LayoutHelper.createFrame(36, 36f, Gravity.TOP or (if (LocaleController.isRTL) Gravity.LEFT else Gravity.RIGHT), -4f, -4f, -4f, 0f))

        // Subscribes both text views to emoji-loading notifications.
        NotificationCenter.listenEmojiLoading(titleView)
        NotificationCenter.listenEmojiLoading(messageView)
        updateColors()
    }

    fun bind(
        banner: DialogsBanner,
        isLoading: Boolean,
        onSecondaryClick: () -> Unit,
        onPrimaryClick: () -> Unit,
        onCloseClick: () -> Unit,
        onEmojiLoaded: () -> Unit
    ) {
        // A banner with null buttons is ignored. The cache is not touched, so the view keeps
        // whatever it showed before.
        val buttons = banner.buttons ?: return
        // For example, bind(b, false) followed by bind(b, false) returns here on the second call,
        // while bind(b, true) rebuilds the view to show the spinner.
        if (banner == boundBanner && isLoading == isBoundLoading) return
        boundBanner = banner
        isBoundLoading = isLoading

        val title = banner.title
        val description = banner.description
        // Font metrics are applied to each paint before its text is built, so emoji spans are
        // sized for that text.
        AnimatedEmojiSpan.applyFontMetricsForString(title, titleView.paint)
        AnimatedEmojiSpan.applyFontMetricsForString(description, messageView.paint)
        // The callback clears boundBanner before it notifies the caller. Without that, the
        // caller's re-bind with the same banner would hit the early return, and the text would
        // never be rebuilt with the loaded emoji.
        titleView.text = Emoji.replaceWithRestrictedEmoji(title, titleView) { boundBanner = null; onEmojiLoaded() }
        messageView.text = Emoji.replaceWithRestrictedEmoji(description, messageView) { boundBanner = null; onEmojiLoaded() }
        secondaryButton.text = buttons.secondary
        primaryTextView.text = buttons.primary
        primaryTextView.visibility = if (isLoading) INVISIBLE else VISIBLE
        primaryProgressView.visibility = if (isLoading) VISIBLE else GONE
        primaryButton.contentDescription = buttons.primary
        primaryButton.isEnabled = !isLoading
        secondaryButton.isEnabled = !isLoading
        secondaryButton.alpha = if (isLoading) 0.5f else 1f
        // Each listener captures the isLoading value from this bind and checks it, in addition to
        // the isEnabled flags set above.
        secondaryButton.setOnClickListener { if (!isLoading) onSecondaryClick() }
        primaryButton.setOnClickListener { if (!isLoading) onPrimaryClick() }
        closeView.visibility = if (banner.showCloseButton) VISIBLE else GONE
        // The close listener is not gated on loading, so the close button works while the spinner
        // shows.
        closeView.setOnClickListener { onCloseClick() }
        // Keep the text clear of the close button on the trailing side
        val closeButtonInset = if (banner.showCloseButton) AndroidUtilities.dp(24f) else 0
        // This padding is set on every bind, so it drops back to 0 when a later banner hides the
        // close button.
        contentView.setPadding(if (LocaleController.isRTL) closeButtonInset else 0, 0, if (LocaleController.isRTL) 0 else closeButtonInset, 0)
    }

    fun updateColors() {
        titleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText))
        messageView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText))
        messageView.setLinkTextColor(Theme.getColor(Theme.key_chat_messageLinkIn))
        secondaryButton.setTextColor(Theme.getColor(Theme.key_featuredStickers_addButton))
        // The secondary button has a transparent fill and shows a 10%-alpha tint of the accent
        // color only when pressed.
        secondaryButton.background = Theme.createSimpleSelectorRoundRectDrawable(AndroidUtilities.dp(14f), 0, Theme.multAlpha(Theme.getColor(Theme.key_featuredStickers_addButton), .10f))
        primaryTextView.setTextColor(Theme.getColor(Theme.key_featuredStickers_buttonText))
        primaryProgressView.setProgressColor(Theme.getColor(Theme.key_featuredStickers_buttonText))
        primaryButton.background = Theme.createSimpleSelectorRoundRectDrawable(AndroidUtilities.dp(14f), Theme.getColor(Theme.key_featuredStickers_addButton), Theme.getColor(Theme.key_featuredStickers_addButtonPressed))
        closeView.setColorFilter(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText), PorterDuff.Mode.SRC_IN)
        closeView.background = Theme.AdaptiveRipple.filledCircleByKey(Theme.key_windowBackgroundWhite, 14f)
    }

    /**
     * Clearing the cache makes the next bind redraw. The synthetic ACTION_CANCEL ends any press or
     * ripple still active on a child. The event is recycled after dispatch.
     */
    fun onHidden() {
        boundBanner = null
        val event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0f, 0f, 0)
        dispatchTouchEvent(event)
        event.recycle()
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Only new gestures are refused while the view is more than half transparent. For example,
        // at alpha 0.3 a DOWN is rejected, but moves, ups and the cancel from onHidden still reach
        // children.
        if (event.actionMasked == MotionEvent.ACTION_DOWN && alpha < .5f) return false
        return super.dispatchTouchEvent(event)
    }
}
