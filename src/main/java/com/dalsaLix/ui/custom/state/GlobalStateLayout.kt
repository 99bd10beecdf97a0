/*
 * A centred vertical column with a 120 dp Lottie animation, a grey title and a rounded button.
 * setInternalState fills these from a GlobalState. The button is shown only when the state has
 * button text. Clicks go to whatever listener setRetryButtonClickListener last stored.
 */
package com.dalsaLix.ui.custom.state

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.dalsaLix.model.state.GlobalState
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.LocaleController
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.LayoutHelper
import org.telegram.ui.Components.RLottieImageView

/**
 * Shows a [GlobalState]: its animation and text, and the button of the states that have one.
 */
class GlobalStateLayout(context: Context) : LinearLayout(context) {

    /**
     * Its size matches the 120 by 120 passed to setAnimation, so the animation is not rescaled.
     */
    private val imageView = RLottieImageView(context)

    private val titleView = TextView(context).apply {
        gravity = Gravity.CENTER
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
        setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText))
    }

    private val retryButton = TextView(context).apply {
        gravity = Gravity.CENTER
        typeface = Typeface.DEFAULT_BOLD
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        setTextColor(Theme.getColor(Theme.key_featuredStickers_buttonText))
        background = Theme.createSimpleSelectorRoundRectDrawable(
            AndroidUtilities.dp(8f),
            Theme.getColor(Theme.key_featuredStickers_addButton),
            Theme.getColor(Theme.key_featuredStickers_addButtonPressed)
        )
        setPadding(AndroidUtilities.dp(24f), 0, AndroidUtilities.dp(24f), 0)
    }

    /**
     * Stays null until a listener is set. Clicks before that do nothing.
     */
    private var onRetryClick: (() -> Unit)? = null

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        addView(imageView, LayoutHelper.createLinear(120, 120, Gravity.CENTER_HORIZONTAL))
        addView(titleView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 32f, 16f, 32f, 0f))
        addView(retryButton, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, 40, Gravity.CENTER_HORIZONTAL, 0, 20, 0, 0))
        // The lambda reads onRetryClick when the click happens, so a listener set after init still
        // takes effect.
        retryButton.setOnClickListener { onRetryClick?.invoke() }
    }

    /**
     * Each call restarts the animation, even when the same state is set again.
     */
    fun setInternalState(state: GlobalState) {
        imageView.setAnimation(state.animationResId, 120, 120)
        imageView.playAnimation()
        titleView.text = LocaleController.getString(state.titleResId)
        // A buttonTextResId of 0 means the state has no button. GONE also removes its 20 dp top
        // margin from the layout.
        retryButton.visibility = if (state.buttonTextResId != 0) VISIBLE else GONE
        // Text is set only for a visible button, so a hidden button keeps its previous label.
        if (state.buttonTextResId != 0) retryButton.text = LocaleController.getString(state.buttonTextResId)
    }

    /**
     * Replaces any earlier listener. Only one is kept.
     */
    fun setRetryButtonClickListener(listener: () -> Unit) {
        onRetryClick = listener
    }
}
