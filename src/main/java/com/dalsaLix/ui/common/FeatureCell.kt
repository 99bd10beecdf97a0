/*
 * Lays out one feature row: a square icon pinned to the top left and, to its right, a vertical
 * column with a medium-weight title over a description. All three views are created lazily but are
 * first read in init, and init ends by applying theme colors, so a new cell is already colored
 * before any data is set. Callers fill the cell with setData and may then turn part of the
 * description into a tappable link. They can call updateColors again to re-read the theme colors.
 */
package com.dalsaLix.ui.common

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import com.dalsaLix.fork.extensions.toThemedColor
import com.dalsaLix.utils.extentions.common.setImageColor
import com.dalsaLix.utils.extentions.common.withMediumTypeface
import com.dalsaLix.utils.extentions.delegate.unsafeLazy
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.LayoutHelper

class FeatureCell(context: Context) : FrameLayout(context) {

    private val imageView by unsafeLazy { initImageView() }
    private val titleView by unsafeLazy { initTitleView() }
    private val descriptionView by unsafeLazy { initTextView() }

    init {
        addView(
            imageView,
            LayoutHelper.createFrame(
                IMAGE_SIZE, IMAGE_SIZE.toFloat(),
                Gravity.LEFT or Gravity.TOP,
                20F, 5F, 0F, 0F,
            )
        )
        // The text column starts 64 from the left, which leaves 20 past the icon's right edge (20
        // + 24 = 44), and it keeps 24 on the right. The title has 1 below it before the
        // description.
        addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(
                    titleView,
                    LayoutHelper.createLinear(
                        LayoutHelper.MATCH_PARENT,
                        LayoutHelper.WRAP_CONTENT,
                        Gravity.TOP or Gravity.FILL_HORIZONTAL,
                        0, 0, 0, 1,
                    )
                )
                addView(
                    descriptionView,
                    LayoutHelper.createLinear(
                        LayoutHelper.MATCH_PARENT,
                        LayoutHelper.WRAP_CONTENT,
                        Gravity.TOP or Gravity.FILL_HORIZONTAL,
                    )
                )
            },
            LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT,
                LayoutHelper.WRAP_CONTENT.toFloat(),
                Gravity.CENTER_VERTICAL or Gravity.FILL_HORIZONTAL,
                64F, 3F, 24F, 13F,
            )
        )
        updateColors()
    }

    private fun initImageView() = AppCompatImageView(context)

    private fun initTitleView() = TextView(context).apply {
        withMediumTypeface()
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14F)
    }

    private fun initTextView() = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14F)
    }

    /**
     * The description text is replaced outright, so a link added earlier is lost and has to be
     * added again after each call.
     */
    fun setData(@DrawableRes icon: Int, title: CharSequence, description: CharSequence) {
        imageView.setImageResource(icon)
        titleView.text = title
        descriptionView.text = description
    }

    /**
     * Colors are read from the theme on every call, and the icon is tinted the same color as the
     * title.
     */
    fun updateColors() {
        imageView.setImageColor(toThemedColor(Theme.key_windowBackgroundWhiteBlackText))
        titleView.setTextColor(toThemedColor(Theme.key_windowBackgroundWhiteBlackText))
        descriptionView.setTextColor(toThemedColor(Theme.key_windowBackgroundWhiteGrayText2))
    }

    /**
     * Links only the first occurrence of substring in the current description. If the substring is
     * absent or action is null, nothing changes. Spans already on the text are kept.
     */
    fun setDescriptionClickableSubstring(substring: String, action: (() -> Unit)?) {
        val text = descriptionView.text
        // The search runs on the text currently shown, so this must follow setData. For example,
        // the description "Read the Terms" with the substring "Terms" gives linkIndex 9 and a span
        // from 9 to 14.
        val linkIndex = text.indexOf(substring)
        if (linkIndex != -1 && action != null) {
            // The copy carries the existing spans over. EXCLUSIVE_EXCLUSIVE means text inserted at
            // either edge of the link is not taken into it.
            val spannable = SpannableStringBuilder(text)
            spannable.setSpan(
                object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        action.invoke()
                    }

                    // The link color is fetched from Theme each time the span is drawn, and the
                    // default underline is turned off.
                    override fun updateDrawState(ds: TextPaint) {
                        super.updateDrawState(ds)
                        ds.isUnderlineText = false
                        ds.color = Theme.getColor(Theme.key_dialogTextLink)
                    }
                },
                linkIndex,
                linkIndex + substring.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
            // Without LinkMovementMethod, the TextView would not pass taps to the ClickableSpan.
            descriptionView.movementMethod = LinkMovementMethod.getInstance()
            descriptionView.text = spannable
        }
    }

    companion object {
        /**
         * This value is used for both the width and the height of the icon.
         */
        private const val IMAGE_SIZE = 24
    }
}
