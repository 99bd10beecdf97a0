/*
 * Small extensions on views, text views and edit texts for visibility, enabling, padding and
 * margins, scale, ripples, the keyboard, haptics, click throttling and a clickable marked span.
 * Most of them act on the view at once. safeThrottledClick and onAction install listeners instead,
 * and the throttled listener keeps the last click time in its closure.
 */
@file:JvmName("ViewExtKt")

package com.dalsaLix.utils.extentions.common

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.os.SystemClock
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.widget.EditText
import android.widget.TextView
import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.extensions.toThemedColor
import org.telegram.messenger.AndroidUtilities
import org.telegram.ui.ActionBar.Theme

fun View.visible(isVisible: Boolean = true) {
    visibility = if (isVisible) View.VISIBLE else View.GONE
}

fun View.gone(isGone: Boolean = true) {
    visibility = if (isGone) View.GONE else View.VISIBLE
}

fun View.invisible(isInvisible: Boolean = true) {
    visibility = if (isInvisible) View.INVISIBLE else View.VISIBLE
}

/**
 * Same as visible: false gives GONE, never INVISIBLE.
 */
fun View.setVisibleElseGone(isVisible: Boolean) = visible(isVisible)

fun View.enable() {
    isEnabled = true
}

fun View.disable() {
    isEnabled = false
}

/** Enabled views are opaque, disabled ones half transparent. */
fun View.setEnabledWithAlpha(isEnabled: Boolean) {
    this.isEnabled = isEnabled
    alpha = if (isEnabled) 1f else 0.5f
}

fun View.removeSelfFromParent() {
    (parent as? ViewGroup)?.removeView(this)
}

/** Horizontal padding in dp. */
fun View.setHorizontalPadding(dp: Int) {
    val px = dpToPx(dp)
    setPadding(px, paddingTop, px, paddingBottom)
}

/** Vertical padding in dp. */
fun View.setVerticalPadding(dp: Int) {
    val px = dpToPx(dp)
    setPadding(paddingLeft, px, paddingRight, px)
}

/** Padding in px; the sides not given keep their value. */
fun View.setPaddings(
    left: Int = paddingLeft,
    top: Int = paddingTop,
    right: Int = paddingRight,
    bottom: Int = paddingBottom,
) = setPadding(left, top, right, bottom)

/** Margins in px; the sides not given keep their value. */
fun View.setMargins(
    left: Int? = null,
    top: Int? = null,
    right: Int? = null,
    bottom: Int? = null,
) {
    // A view whose layout params carry no margins is left untouched.
    val params = layoutParams as? ViewGroup.MarginLayoutParams ?: return
    params.setMargins(
        left ?: params.leftMargin,
        top ?: params.topMargin,
        right ?: params.rightMargin,
        bottom ?: params.bottomMargin,
    )
    // Setting layoutParams again makes the view request a new layout, so the new margins take
    // effect.
    layoutParams = params
}

fun View.setScale(scale: Float) {
    scaleX = scale
    scaleY = scale
}

fun ViewPropertyAnimator.scale(scale: Float): ViewPropertyAnimator = scaleX(scale).scaleY(scale)

private fun listSelectorColors() = ColorStateList.valueOf(Theme.key_listSelector.toThemedColor())

/** A round ripple that may reach past the view's bounds. */
fun View.setCircleRippleBackground(radiusPx: Int = 0) {
    // With no mask the ripple is unbounded and spreads past the view. A radius of zero or less
    // keeps the platform's default radius.
    background = RippleDrawable(listSelectorColors(), null, null).apply {
        if (radiusPx > 0) radius = radiusPx
    }
}

/** A round ripple kept inside the view's bounds. */
fun View.setBoundedCircleRippleBackground() {
    // The oval mask clips the ripple to the circle inscribed in the view's bounds.
    background = RippleDrawable(listSelectorColors(), null, ShapeDrawable(OvalShape()))
}

fun View.setRippleBackground(isWhiteBackground: Boolean) {
    background = Theme.getSelectorDrawable(isWhiteBackground)
}

fun View.setRippleForeground(isWhiteBackground: Boolean = false) {
    foreground = Theme.getSelectorDrawable(isWhiteBackground)
}

/** Runs action on a click, ignoring the clicks that come within throttleMillis of the last one. */
fun View.safeThrottledClick(throttleMillis: Long = 500L, action: (View) -> Unit) {
    // Each listener keeps its own last click time. Example with 500 ms: clicks at 1000, 1300 and
    // 1600 ms run, are skipped and run in turn, because a skipped click doesn't move
    // lastClickTime.
    var lastClickTime = 0L
    setOnClickListener { view ->
        val now = SystemClock.elapsedRealtime()
        if (now - lastClickTime < throttleMillis) return@setOnClickListener
        lastClickTime = now
        action(view)
    }
}

fun View.vibrate() {
    // The ignore-global-setting flag makes the tick play even when haptic feedback is turned off
    // in the system settings.
    performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING)
}

/** Shakes the view sideways, with a haptic tick when withVibration. */
fun View.shake(withVibration: Boolean = true) {
    AndroidUtilities.shakeViewSpring(this)
    if (withVibration) vibrate()
}

fun View.showKeyboard() {
    // Focus is requested first, since the keyboard is shown for the focused view.
    requestFocus()
    AndroidUtilities.showKeyboard(this)
}

fun View.hideKeyboard() {
    AndroidUtilities.hideKeyboard(this)
}

fun EditText.clearText() {
    text?.clear()
}

/** Runs action when the keyboard's action button sends imeAction. */
fun EditText.onAction(imeAction: Int, action: () -> Unit) {
    // Returning true marks the action as handled. Any other action returns false and gets the
    // default handling.
    setOnEditorActionListener { _, actionId, _ ->
        if (actionId == imeAction) {
            action()
            true
        } else {
            false
        }
    }
}

fun <T : TextView> T.withMediumTypeface(): T = apply { typeface = AndroidUtilities.bold() }

fun <T : TextView> T.withNormalTypeface(): T = apply { typeface = Typeface.DEFAULT }

fun TextView.singleLine() {
    isSingleLine = true
    maxLines = 1
}

fun TextView.endEllipsize() {
    ellipsize = TextUtils.TruncateAt.END
}

fun setTextsColorKey(colorKey: Int, vararg textViews: TextView) {
    val color = colorKey.toThemedColor()
    textViews.forEach { it.setTextColor(color) }
}

/**
 * Makes the part of the text between ** marks clickable (the whole text when it has none), in
 * the link colour, underlined when isUnderlined.
 */
fun TextView.setFormatClickListener(isUnderlined: Boolean, onClick: Runnable) {
    val source = text.toString()
    val start = source.indexOf("**")
    // The closing mark is searched for after the opening one. A lone ** therefore finds no pair,
    // and the whole text becomes the span with the mark left in it.
    val end = if (start >= 0) source.indexOf("**", start + 2) else -1
    val builder = SpannableStringBuilder(source)
    val (spanStart, spanEnd) = if (start >= 0 && end > start) {
        // Example: "Read **terms** now" has its marks at 5 and 12. Deleting the closing pair first
        // keeps index 5 valid, and after both deletions the span runs from 5 to 10, "terms".
        builder.delete(end, end + 2)
        builder.delete(start, start + 2)
        start to end - 2
    } else {
        0 to builder.length
    }
    builder.setSpan(object : ClickableSpan() {
        override fun onClick(widget: View) = onClick.run()

        override fun updateDrawState(ds: TextPaint) {
            ds.color = Theme.key_windowBackgroundWhiteBlueText.toThemedColor()
            ds.isUnderlineText = isUnderlined
        }
    }, spanStart, spanEnd, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE)
    text = builder
    // Without LinkMovementMethod, the text view would not pass touches on to the ClickableSpan.
    movementMethod = LinkMovementMethod.getInstance()
}
