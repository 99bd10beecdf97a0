/*
 * Builds a vertical card with an icon, title, subtitle, two value/label stat columns and two
 * full-width buttons, only one of which is shown at a time. bind fills every view from a
 * StableConnectionHeroState, picks the button from its button kind and stores the click callback
 * that both buttons share. Stat values become text through format. Colors are applied at
 * construction and again on every bind, so a rebind picks up the current theme.
 */
package com.dalsaLix.fork.ui.view

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.toThemedColor
import com.dalsaLix.model.proxy.StableConnectionHeroState
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.LocaleController
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.LayoutHelper
import org.telegram.ui.Stories.recorder.ButtonWithCounterView

internal class StableConnectionHeroView(context: Context) : LinearLayout(context) {

    /**
     * Shared by both buttons and replaced on each bind; taps before the first bind do nothing.
     */
    private var onButtonClick: (() -> Unit)? = null

    private val iconView = ImageView(context)
    private val titleView = TextView(context)
    private val subtitleView = TextView(context)
    private val firstValueView = TextView(context)
    private val firstLabelView = TextView(context)
    private val secondValueView = TextView(context)
    private val secondLabelView = TextView(context)
    private val primaryButton = ButtonWithCounterView(context, null).setRound()
    /**
     * The secondary button is built with an extra true argument, and updateColors later gives it a
     * tinted accent style.
     */
    private val secondaryButton = ButtonWithCounterView(context, true, null).setRound()

    init {
        orientation = VERTICAL
        setPadding(16.dpToPx(), 20.dpToPx(), 16.dpToPx(), 16.dpToPx())

        iconView.scaleType = ImageView.ScaleType.FIT_CENTER
        addView(iconView, LayoutHelper.createLinear(56, 56, Gravity.CENTER_HORIZONTAL))

        titleView.gravity = Gravity.CENTER
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
        titleView.typeface = AndroidUtilities.bold()
        addView(
            titleView,
            LayoutHelper.createLinear(
                LayoutHelper.MATCH_PARENT,
                LayoutHelper.WRAP_CONTENT,
                0f,
                12f,
                0f,
                0f,
            ),
        )

        subtitleView.gravity = Gravity.CENTER
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        addView(
            subtitleView,
            LayoutHelper.createLinear(
                LayoutHelper.MATCH_PARENT,
                LayoutHelper.WRAP_CONTENT,
                16f,
                4f,
                16f,
                0f,
            ),
        )

        val statsRow = LinearLayout(context).apply {
            orientation = HORIZONTAL
        }
        statsRow.addView(
            createStat(firstValueView, firstLabelView),
            LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f),
        )
        statsRow.addView(
            createStat(secondValueView, secondLabelView),
            LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f),
        )
        addView(
            statsRow,
            LayoutHelper.createLinear(
                LayoutHelper.MATCH_PARENT,
                LayoutHelper.WRAP_CONTENT,
                0f,
                16f,
                0f,
                0f,
            ),
        )

        // Both buttons fire the same callback; bind only decides which of them is visible.
        primaryButton.setOnClickListener { onButtonClick?.invoke() }
        secondaryButton.setOnClickListener { onButtonClick?.invoke() }
        addView(
            primaryButton,
            LayoutHelper.createLinear(
                LayoutHelper.MATCH_PARENT,
                48,
                0f,
                16f,
                0f,
                0f,
            ),
        )
        addView(
            secondaryButton,
            LayoutHelper.createLinear(
                LayoutHelper.MATCH_PARENT,
                48,
                0f,
                16f,
                0f,
                0f,
            ),
        )

        // Colors are applied once here so the card is themed even before the first bind.
        updateColors()
    }

    fun bind(
        state: StableConnectionHeroState,
        isButtonLoading: Boolean,
        onButtonClick: () -> Unit,
    ) {
        this.onButtonClick = onButtonClick
        iconView.setImageResource(state.iconRes)
        titleView.text = forkString(state.titleRes)
        subtitleView.text = forkString(state.subtitleRes)
        firstValueView.text = state.firstStat.value.format()
        firstLabelView.text = forkString(state.firstStat.labelRes)
        secondValueView.text = state.secondStat.value.format()
        secondLabelView.text = forkString(state.secondStat.labelRes)

        // INVITE uses the secondary button, while TRY_AGAIN and TURN_ON use the primary one.
        val isPrimary = state.button != StableConnectionHeroState.Button.INVITE
        val visibleButton = if (isPrimary) primaryButton else secondaryButton
        // Only the visible button gets new text, and the hidden one keeps whatever it had before;
        // the false argument is also passed on every call.
        visibleButton.setText(
            when (state.button) {
                StableConnectionHeroState.Button.INVITE -> forkString(R.string.stable_connection_invite_friends)
                StableConnectionHeroState.Button.TRY_AGAIN -> forkString(R.string.stable_connection_hero_try_again)
                StableConnectionHeroState.Button.TURN_ON -> forkString(R.string.stable_connection_hint_turn_on)
            },
            false,
        )
        // Loading can appear only on the primary button; for INVITE it is cleared even if
        // isButtonLoading is true, and the secondary button never gets setLoading.
        primaryButton.setLoading(isButtonLoading && isPrimary)
        primaryButton.visibility = if (isPrimary) VISIBLE else GONE
        secondaryButton.visibility = if (isPrimary) GONE else VISIBLE
        updateColors()
    }

    /**
     * Puts the given value and label views into a new vertical column and styles them there; each
     * pair is passed in once, since a view can have only one parent.
     */
    private fun createStat(valueView: TextView, labelView: TextView): LinearLayout =
        LinearLayout(context).apply {
            orientation = VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL

            valueView.gravity = Gravity.CENTER
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f)
            valueView.typeface = AndroidUtilities.bold()
            valueView.maxLines = 1
            addView(valueView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT))

            labelView.gravity = Gravity.CENTER
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
            labelView.maxLines = 1
            addView(
                labelView,
                LayoutHelper.createLinear(
                    LayoutHelper.MATCH_PARENT,
                    LayoutHelper.WRAP_CONTENT,
                    0f,
                    2f,
                    0f,
                    0f,
                ),
            )
        }

    /**
     * Duration shows its largest nonzero unit with the next one: days 2 and hours 5 use the
     * days/hours string, days 0 and hours 3 use hours/minutes, and otherwise minutes alone, even
     * 0. None shows a single placeholder character.
     */
    private fun StableConnectionHeroState.StatValue.format(): String =
        when (this) {
            StableConnectionHeroState.StatValue.None -> "\u2014"
            is StableConnectionHeroState.StatValue.Duration ->
                when {
                    days > 0 -> LocaleController.formatString(R.string.stable_connection_hero_duration_days_hours, days, hours)
                    hours > 0 -> LocaleController.formatString(R.string.stable_connection_hero_duration_hours_minutes, hours, minutes)
                    else -> LocaleController.formatString(R.string.stable_connection_hero_duration_minutes, minutes)
                }
            is StableConnectionHeroState.StatValue.Ping -> LocaleController.formatString(R.string.stable_connection_hero_ping_ms, ms)
            is StableConnectionHeroState.StatValue.Text -> forkString(res)
        }

    private fun updateColors() {
        setBackgroundColor(toThemedColor(Theme.key_windowBackgroundWhite))
        titleView.setTextColor(toThemedColor(Theme.key_windowBackgroundWhiteBlackText))
        subtitleView.setTextColor(toThemedColor(Theme.key_windowBackgroundWhiteGrayText))
        firstValueView.setTextColor(toThemedColor(Theme.key_windowBackgroundWhiteBlackText))
        secondValueView.setTextColor(toThemedColor(Theme.key_windowBackgroundWhiteBlackText))
        firstLabelView.setTextColor(toThemedColor(Theme.key_windowBackgroundWhiteGrayText))
        secondLabelView.setTextColor(toThemedColor(Theme.key_windowBackgroundWhiteGrayText))
        // The secondary button's color and text color are set after its updateColors call, so
        // these are the last values applied.
        primaryButton.updateColors()
        secondaryButton.updateColors()
        val accentColor = toThemedColor(Theme.key_featuredStickers_addButton)
        // The secondary button gets a 12% alpha accent fill with full-accent text.
        secondaryButton.setColor(Theme.multAlpha(accentColor, 0.12f))
        secondaryButton.setTextColor(accentColor)
    }

    private companion object
}
