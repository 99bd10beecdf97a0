/*
 * Builds a bottom sheet whose whole content is assembled once, in init, as a single vertical
 * column: an optional close button, an animated header image, the title, the subtitle, an optional
 * view from the caller, one or two positive buttons and an optional negative button. The column is
 * placed inside a scrolling container, so tall content can still be reached. A tap on the close
 * button or on an enabled action button runs that button's callback and then dismisses the sheet.
 * Positive and negative taps also set isActionButtonDismiss first, while close taps leave it
 * false, so code that reads the flag can tell which kind of tap closed the sheet.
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
import androidx.annotation.RawRes
import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.extensions.toThemedColor
import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.ui.custom.BigActionButton
import com.dalsaLix.utils.extentions.common.safeThrottledClick
import com.dalsaLix.utils.extentions.common.setCircleRippleBackground
import com.dalsaLix.utils.extentions.common.setEnabledWithAlpha
import com.dalsaLix.utils.extentions.common.setHorizontalPadding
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

/**
 * showCloseButton is only read during construction, so it is a plain parameter and not a stored
 * property.
 */
open class CommonBottomSheetDialog(
    context: Context,
    showCloseButton: Boolean = true,
    private val headerImage: HeaderImage,
    private val titleText: String,
    private val subtitleText: CharSequence,
    private val positivePrimaryButton: Button,
    private val positiveSecondaryButton: Button? = null,
    private val negativeButton: Button? = null,
    private val customViewCreator: Callbacks.ReturnableCallback<View>? = null,
    private val onCloseClickAction: Callbacks.Callback = Callbacks.Callback {},
) : BottomSheet(context, false) {

    // customViewCreator builds this view on the first read, which happens in init's subtitle
    // margin check. It is null when no creator is given, and then no custom view is added.
    protected val customViewContainer by unsafeLazy { customViewCreator?.invoke() }
    protected val titleTextView by unsafeLazy { createTitleTextView() }
    // The flag starts false and is set to true only just before a positive or negative button's
    // action runs. Outside code can read it but cannot set it.
    var isActionButtonDismiss = false
        private set

    private var positivePrimaryButtonView: BigActionButton? = null
    private var positiveSecondaryButtonView: BigActionButton? = null

    init {
        setApplyTopPadding(false)
        setApplyBottomPadding(false)
        val rootLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setHorizontalPadding(16)
            if (showCloseButton) {
                addView(
                    createCloseButton(),
                    LayoutHelper.createLinear(
                        WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.RIGHT,
                        0, 18, 0, 0,
                    )
                )
            }
            // The image gets a 24 top margin only when there is no close button. When there is
            // one, the image sits directly under it.
            addView(
                createImageView(),
                LayoutHelper.createFrame(
                    MATCH_PARENT,
                    WRAP_CONTENT.toFloat(),
                    Gravity.CENTER,
                    0F,
                    if (showCloseButton) 0F else 24F,
                    0F,
                    0F
                )
            )
            addView(
                titleTextView,
                LayoutHelper.createLinear(
                    MATCH_PARENT, WRAP_CONTENT,
                    16F, 24F, 16F, 0F,
                )
            )
            // The 24 bottom margin applies only when a custom view follows. Reading
            // customViewContainer here is what first creates that view.
            addView(
                createSubtitleTextView(),
                LayoutHelper.createLinear(
                    MATCH_PARENT, WRAP_CONTENT,
                    16F, 12F, 16F, if (customViewContainer != null) 24F else 0F,
                )
            )
            customViewContainer?.let {
                addView(it, LayoutHelper.createLinear(MATCH_PARENT, WRAP_CONTENT))
            }
            // With a secondary button, the two buttons share a row with weight 1 each and 5 inner
            // margins, which leaves a gap of 10 between them. With only the primary button, it
            // spans the full width. Both layouts get a 24 top margin.
            if (positiveSecondaryButton != null) {
                addView(
                    LinearLayout(context).apply {
                        positivePrimaryButtonView = createPositiveButton(positivePrimaryButton)
                        addView(
                            positivePrimaryButtonView,
                            LayoutHelper.createLinear(
                                0, WRAP_CONTENT, 1F,
                                0, 0, 5, 0,
                            )
                        )
                        positiveSecondaryButtonView = createPositiveButton(positiveSecondaryButton)
                        addView(
                            positiveSecondaryButtonView,
                            LayoutHelper.createLinear(
                                0, WRAP_CONTENT, 1F,
                                5, 0, 0, 0,
                            )
                        )
                    },
                    LayoutHelper.createLinear(MATCH_PARENT, WRAP_CONTENT, 0F, 24F, 0F, 0F)
                )
            } else {
                positivePrimaryButtonView = createPositiveButton(positivePrimaryButton)
                addView(positivePrimaryButtonView, LayoutHelper.createLinear(MATCH_PARENT, WRAP_CONTENT, 0F, 24F, 0F, 0F))
            }
            // The negative button goes below the positive buttons with 6 above it and 10 below it.
            // createNegativeButton reads its label and action from negativeButton.
            negativeButton?.let {
                addView(
                    createNegativeButton(),
                    LayoutHelper.createLinear(
                        MATCH_PARENT,
                        WRAP_CONTENT,
                        0F, 6F, 0F, 10F,
                    )
                )
            }
        }
        // The column is wrapped in a FrameLayout and then in a ScrollView, which takes a single
        // child. The scrollbar and overscroll effects are turned off.
        val containerView = FrameLayout(context).apply { addView(rootLayout) }
        fixNavigationBar(getThemedColor(Theme.key_dialogBackground))
        setCustomView(ScrollView(context).apply {
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            addView(containerView)
        })
    }

    private fun createImageView(): RLottieImageView = RLottieImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER
        // Only the Animation variant is handled. Its size is used as both the width and the
        // height, and the animation loops and starts at once through playAnimation.
        when (val headerImage = headerImage) {
            is HeaderImage.Animation -> {
                setAutoRepeat(true)
                setAnimation(
                    headerImage.rawResId,
                    headerImage.animationViewSize,
                    headerImage.animationViewSize,
                )
            }
        }
        playAnimation()
    }

    private fun createCloseButton(): ImageView = ImageView(context).apply {
        setImageResource(R.drawable.fork_ic_bottom_sheet_close)
        setTint(toThemedColor(Theme.key_dialogTextGray4))
        val padding = dpToPx(4)
        setPadding(padding, padding, padding, padding)
        setCircleRippleBackground()
        // This runs onCloseClickAction and dismisses without touching isActionButtonDismiss, so
        // the flag stays false.
        safeThrottledClick {
            onCloseClickAction.invoke()
            dismiss()
        }
    }

    private fun createTitleTextView(): TextView = TextView(context).apply {
        withMediumTypeface()
        setTextColor(toThemedColor(Theme.key_dialogTextBlack))
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18F)
        gravity = Gravity.CENTER_HORIZONTAL
        text = titleText
    }

    private fun createSubtitleTextView(): TextView = LinkSpanDrawable.LinksTextView(context).apply {
        setLinkTextColor(toThemedColor(Theme.key_featuredStickers_addButton))
        setTextColor(toThemedColor(Theme.key_dialogTextBlack))
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14F)
        gravity = Gravity.CENTER_HORIZONTAL
        text = subtitleText
    }

    private fun createPositiveButton(button: Button) = (BigActionButton(context)).apply {
        text = button.text
        setEnabledWithAlpha(button.isEnabled)
        setupButtonCustomParams(
            button.customBackgroundColorKey,
            button.customBackgroundPressedColorKey,
        )
        // The handler is attached even to a disabled button, so the isEnabled check is what stops
        // it from acting. The flag is set before the action and dismiss run, so it is already true
        // while they execute.
        safeThrottledClick {
            if (isEnabled) {
                isActionButtonDismiss = true
                button.onClickAction.invoke()
                dismiss()
            }
        }
    }

    // Unlike the positive buttons, this one has no enabled check. It uses a transparent background
    // with link-colored text.
    private fun createNegativeButton() = (BigActionButton(context)).apply {
        setupButtonCustomParams(
            textColor = Theme.key_featuredStickers_addButton,
            transparentBackground = true,
            useCustomBackgroundResources = false,
        )
        text = negativeButton?.text
        safeThrottledClick {
            isActionButtonDismiss = true
            negativeButton?.onClickAction?.invoke()
            dismiss()
        }
    }

    // Holds one button's label, its tap action, which does nothing by default, and its enabled
    // state. Color keys left null are passed on as null.
    class Button(
        val text: String,
        val onClickAction: Callbacks.Callback = Callbacks.Callback {},
        val isEnabled: Boolean = true,
        val customBackgroundColorKey: Int? = null,
        val customBackgroundPressedColorKey: Int? = null,
    )

    sealed class HeaderImage {

        class Animation(
            @RawRes
            val rawResId: Int,
            val animationViewSize: Int = 150,
        ) : HeaderImage()
    }
}
