/*
 * Shows a centered rating prompt with a title, a message, a RatingStarsView and a close icon on
 * the trailing side; the texts come from DialogsBanner.AppReview. Picking stars disables the close
 * button and reports the count through onRated. Tapping close disables itself, locks the stars and
 * calls onClosed. reset re-enables both so the view can be shown again. onHidden dismisses the
 * stars' sparkles, which are drawn through sparkleHost, and cancels any touch in progress.
 */
package com.dalsaLix.ui.dialogs.rating

import android.annotation.SuppressLint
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

@SuppressLint("ViewConstructor")
class AppRatingBannerView(
    context: Context,
    sparkleHost: () -> ViewGroup?,
    onRated: (Int) -> Unit,
    private val onClosed: () -> Unit,
) : FrameLayout(context) {

    private val titleView = AnimatedEmojiSpan.TextViewEmojis(context)
    private val messageView = LinkSpanDrawable.LinksTextView(context)
    /**
     * The callback reads closeView, which is declared further down. This works only because the
     * callback runs on user input after construction has finished.
     */
    private val starsView = RatingStarsView(context, sparkleHost) { stars ->
        closeView.isEnabled = false
        onRated(stars)
    }
    private val closeView = ImageView(context)

    init {
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        titleView.typeface = AndroidUtilities.bold()
        titleView.gravity = Gravity.CENTER_HORIZONTAL
        titleView.setMaxLines(2)
        titleView.ellipsize = TextUtils.TruncateAt.END

        messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
        messageView.gravity = Gravity.CENTER_HORIZONTAL
        messageView.setMaxLines(3)
        messageView.ellipsize = TextUtils.TruncateAt.END

        closeView.setImageResource(R.drawable.msg_close)
        closeView.setPadding(AndroidUtilities.dp(6f), AndroidUtilities.dp(6f), AndroidUtilities.dp(6f), AndroidUtilities.dp(6f))
        closeView.contentDescription = LocaleController.getString(R.string.Close)
        // Disabling the close button on its first tap stops repeated taps from calling onClosed
        // more than once. Locking the stars blocks a rating after closing.
        closeView.setOnClickListener {
            closeView.isEnabled = false
            starsView.setLocked(true)
            onClosed()
        }

        setPadding(AndroidUtilities.dp(9f), AndroidUtilities.dp(5f), AndroidUtilities.dp(9f), AndroidUtilities.dp(7f))
        clipToPadding = false

        addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                // The 30dp side margins keep the centered text clear of the 36dp close button,
                // whichever side it sits on.
                addView(titleView, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP, 30, 0, 30, 0))
                addView(messageView, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP, 30, 2, 30, 0))
                addView(starsView, LayoutHelper.createLinear(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL, 0, 4, 0, 0))
            },
            LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        // Vertically centered in the frame. With 5dp top padding and 7dp bottom padding at density
        // 2, the translation below is (14 - 10) / 2 = 2px downward.
        addView(closeView, LayoutHelper.createFrame(36, 36f, Gravity.CENTER_VERTICAL or if (LocaleController.isRTL) Gravity.LEFT else Gravity.RIGHT, -4f, 0f, -4f, 0f))
        // Compensate for the uneven top and bottom padding so the button stays centered
        closeView.translationY = ((paddingBottom - paddingTop) / 2f)
        NotificationCenter.listenEmojiLoading(titleView)
        NotificationCenter.listenEmojiLoading(messageView)
        bindTexts()
        updateColors()
    }

    /**
     * Resets the stars and re-enables the close button, undoing the lock set by either action.
     */
    fun reset() {
        starsView.reset()
        closeView.isEnabled = true
    }

    fun onHidden() {
        starsView.dismissSparkles()
        val event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0f, 0f, 0)
        dispatchTouchEvent(event)
        event.recycle()
    }

    /**
     * Passes itself as the emoji-loaded callback, so once emoji arrive both texts are rebuilt from
     * AppReview. This rebuild registers the callback again.
     */
    fun bindTexts() {
        val texts = DialogsBanner.AppReview
        val title = texts.title
        val description = texts.description
        AnimatedEmojiSpan.applyFontMetricsForString(title, titleView.paint)
        AnimatedEmojiSpan.applyFontMetricsForString(description, messageView.paint)
        titleView.text = Emoji.replaceWithRestrictedEmoji(title, titleView, ::bindTexts)
        messageView.text = Emoji.replaceWithRestrictedEmoji(description, messageView, ::bindTexts)
    }

    fun updateColors() {
        titleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText))
        messageView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText))
        closeView.setColorFilter(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText), PorterDuff.Mode.SRC_IN)
        // Uses the default filled-circle ripple, whereas the action banner keys its ripple to the
        // window background.
        closeView.background = Theme.AdaptiveRipple.filledCircle()
        starsView.updateColors()
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Same rule as the action banner: a DOWN is refused below half opacity, while other
        // actions still pass so gestures already under way can finish.
        if (event.actionMasked == MotionEvent.ACTION_DOWN && alpha < .5f) return false
        return super.dispatchTouchEvent(event)
    }
}
