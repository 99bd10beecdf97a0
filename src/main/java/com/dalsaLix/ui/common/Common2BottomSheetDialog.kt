/*
 * Builds a scrollable bottom sheet from a header image, title, subtitle, optional custom view and
 * two or three buttons, all assembled once in the init block. The views are stacked in a vertical
 * LinearLayout. That layout sits in a FrameLayout so an optional close button can overlay its
 * top-right corner, and the whole is wrapped in a ScrollView passed to setCustomView. Each button
 * and the close icon run their callback and then dismiss the sheet. Subclasses reach the title
 * view and the custom view through the protected properties.
 */
package com.dalsaLix.ui.common

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.dalsaLix.fork.extensions.toThemedColor
import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.ui.custom.BigActionButton
import com.dalsaLix.utils.extentions.common.safeThrottledClick
import com.dalsaLix.utils.extentions.common.setCircleRippleBackground
import com.dalsaLix.utils.extentions.common.setPaddings
import com.dalsaLix.utils.extentions.common.setTint
import com.dalsaLix.utils.extentions.common.withMediumTypeface
import com.dalsaLix.utils.extentions.delegate.unsafeLazy
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.BottomSheet
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.LayoutHelper
import org.telegram.ui.Components.LayoutHelper.MATCH_PARENT
import org.telegram.ui.Components.LayoutHelper.WRAP_CONTENT
import org.telegram.ui.Components.LinkSpanDrawable
import org.telegram.ui.Components.RLottieImageView

abstract class Common2BottomSheetDialog(
    context: Context,
    withCloseButton: Boolean = true,
    private val headerImage: HeaderImage,
    private val titleText: String,
    private val subtitleText: CharSequence,
    private val positivePrimaryButton: Button,
    private val positiveSecondaryButton: Button? = null,
    private val negativeButton: Button,
    private val customViewCreator: Callbacks.ReturnableCallback<View>? = null,
    private val onCloseClickAction: Callbacks.Callback = Callbacks.Callback {},
) : BottomSheet(context, false) {

    // The container is built from customViewCreator. Its first read is the margin check in init,
    // so the creator runs while the base class is still constructing, before any subclass property
    // is initialised, and it must rely only on what it captured.
    protected val customViewContainer by unsafeLazy {
        customViewCreator?.invoke()
    }

    protected val titleTextView by unsafeLazy { createTitleTextView() }

    init {
        // BottomSheet's default top and bottom padding is turned off; spacing comes from the
        // margins given to each child below.
        setApplyTopPadding(false)
        setApplyBottomPadding(false)

        val linearLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }

        // Drawable headers get a fixed 70dp square box, and other header types wrap their content.
        // The image sits 16dp below the top.
        val isDrawableHeaderImage = headerImage is HeaderImage.Drawable
        linearLayout.addView(
            createImageView(),
            LayoutHelper.createLinear(
                if(isDrawableHeaderImage) 70 else WRAP_CONTENT,
                if(isDrawableHeaderImage) 70 else WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL, 0, 16, 0, 0
            )
        )

        linearLayout.addView(
            titleTextView,
            LayoutHelper.createLinear(MATCH_PARENT, WRAP_CONTENT, 21, 12, 21, 0)
        )

        // The subtitle gets a 21dp bottom margin only when a custom view follows it. Otherwise the
        // positive buttons' 15dp top margin supplies the gap.
        linearLayout.addView(
            createSubtitleTextView(),
            LayoutHelper.createLinear(
                MATCH_PARENT, WRAP_CONTENT, 21, 4, 21, if (customViewContainer != null) 21 else 0
            )
        )

        customViewContainer?.let { container ->
            linearLayout.addView(container, LayoutHelper.createLinear(MATCH_PARENT, WRAP_CONTENT))
        }

        // With a secondary button, the two positive buttons share one row: width 0 and weight 1
        // each split it evenly, and their 5dp inner margins leave a 10dp gap. Without one, the
        // primary button spans the width at 48dp high. Either way the row has 16dp side margins
        // and 15dp above.
        positiveSecondaryButton?.let {
            val buttonsContainer = LinearLayout(context).apply {
                addView(
                    createPositiveButton(positivePrimaryButton),
                    LayoutHelper.createLinear(0, WRAP_CONTENT, 1F, 0, 0, 5, 0)
                )
                addView(
                    createPositiveButton(positiveSecondaryButton),
                    LayoutHelper.createLinear(0, WRAP_CONTENT, 1F, 5, 0, 0, 0)
                )
            }
            linearLayout.addView(buttonsContainer, LayoutHelper.createLinear(MATCH_PARENT, WRAP_CONTENT, 0, 16, 15, 16, 0))
        } ?: linearLayout.addView(createPositiveButton(positivePrimaryButton), LayoutHelper.createLinear(MATCH_PARENT, 48, 0, 16, 15, 16, 0))

        // The negative button is always added, 48dp high, and its 16dp bottom margin closes off
        // the sheet.
        linearLayout.addView(
            createNegativeButton(),
            LayoutHelper.createLinear(MATCH_PARENT, 48, 0, 16, 4, 16, 16))

        val container = FrameLayout(context).apply {
            addView(linearLayout)
            // The close button is added after the content, so it is drawn on top and takes touches
            // first within its 48dp square at the top-right.
            if(withCloseButton) {
                addView(
                    createCloseButton(),
                    LayoutHelper.createFrame(48, 48, Gravity.RIGHT or Gravity.TOP, 0, 4, 2, 0)
                )
            }
        }

        fixNavigationBar(getThemedColor(Theme.key_dialogBackground))

        val scrollView = ScrollView(context)
        scrollView.setVerticalScrollBarEnabled(false)
        // 2 is View.OVER_SCROLL_NEVER, so no overscroll effect is shown, and the scrollbar is
        // hidden too.
        scrollView.setOverScrollMode(2)
        scrollView.addView(container)
        setCustomView(scrollView)
    }

    // This method is open and is called from init, so an override runs before the subclass's own
    // properties are set and may see them uninitialised.
    protected open fun createSubtitleTextView(): TextView {
        return LinkSpanDrawable.LinksTextView(context).apply {
            setLinkTextColor(toThemedColor(Theme.key_featuredStickers_addButton))
            setTextColor(toThemedColor(Theme.key_windowBackgroundWhiteGrayText))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            gravity = Gravity.CENTER_HORIZONTAL
            text = subtitleText
        }
    }

    /// Views creators
    private fun createImageView(): RLottieImageView {
        return RLottieImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER
            // HeaderImage has a single subclass, so a drawable resource is the only header content
            // set here.
            when(headerImage) {
                is HeaderImage.Drawable -> {
                    setImageResource(headerImage.drawableResId)
                }
            }
        }
    }

    private fun createTitleTextView(): TextView {
        return TextView(context).apply {
            withMediumTypeface()
            setTextColor(toThemedColor(Theme.key_windowBackgroundWhiteBlackText))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            gravity = Gravity.CENTER_HORIZONTAL
            text = titleText
        }
    }

    // The button runs its callback first and then dismisses the sheet; if the callback throws, the
    // dismiss is skipped.
    private fun createPositiveButton(button: Button): BigActionButton {
        return BigActionButton(context).apply {
            this.text = button.text
            setPaddings(34, 0, 34, 0)
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            withMediumTypeface()

            safeThrottledClick {
                button.onClickAction.invoke()
                dismiss()
            }
        }
    }

    // The negative button has the same padding and text size as the positive ones, with
    // accent-coloured text on a transparent background. A click likewise runs its callback and
    // then dismisses the sheet.
    private fun createNegativeButton(): BigActionButton {
        return BigActionButton(context).apply {
            setupButtonCustomParams(
                textColor = Theme.key_featuredStickers_addButton,
                transparentBackground = true,
            )
            setPaddings(34, 0, 34, 0)
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            text = negativeButton.text

            safeThrottledClick {
                negativeButton.onClickAction.invoke()
                dismiss()
            }
        }
    }

    // The close icon calls onCloseClickAction, which does nothing unless supplied, and then
    // dismisses the sheet like the buttons do.
    private fun createCloseButton(): ImageView {
        return ImageView(context).apply {
            setImageResource(R.drawable.fork_ic_bottom_sheet_close)
            scaleType = ImageView.ScaleType.CENTER
            setTint(toThemedColor(Theme.key_dialogTextGray4))
            setCircleRippleBackground()

            safeThrottledClick {
                onCloseClickAction.invoke()
                dismiss()
            }
        }
    }

    // Holds the label and click callback for one sheet button. The sheet dismisses itself after
    // the callback, so callbacks need not do so.
    class Button(
        val text: String,
        val onClickAction: Callbacks.Callback
    )

    sealed class HeaderImage {
        class Drawable(
            @DrawableRes val drawableResId: Int
        ) : HeaderImage()
    }
}
