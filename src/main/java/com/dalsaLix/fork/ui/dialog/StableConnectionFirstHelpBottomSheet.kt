/*
 * Builds a scrollable bottom sheet that explains the stable connection feature and reports how it
 * was closed. Its content is a badge, a title, a subtitle, a card of three icon-and-text points, a
 * caption with a settings link and a confirm button. Each exit path (outside tap, back press,
 * swipe, the button, the link) writes a reason into closeAction before the sheet goes away. If no
 * reason was written, dismiss() derives one, and in either case it hands the reason to onClosed at
 * most once. The caption link dismisses the sheet first and then opens the stable connection
 * settings screen on the fragment that owns the sheet.
 */
package com.dalsaLix.fork.ui.dialog

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.fork.extensions.toThemedColor
import com.dalsaLix.fork.ui.fragment.StableConnectionSettingsFragment
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.ActionBar.BottomSheet
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.LayoutHelper
import org.telegram.ui.Components.LinkSpanDrawable.LinksTextView
import org.telegram.ui.Components.TextHelper.makeTextView
import org.telegram.ui.Stories.recorder.ButtonWithCounterView

/**
 * parentFragment supplies the context and theme resources and is later used to open the settings
 * screen. onClosed receives one of "got_it", "settings", "back", "outside", "swipe" or "other".
 */
class StableConnectionFirstHelpBottomSheet(
    private val parentFragment: BaseFragment,
    private val onClosed: (String) -> Unit
) : BottomSheet(parentFragment.context, false, parentFragment.resourceProvider) {

    /**
     * Holds the reason for closing. The outside, back and dismiss() paths keep an earlier value,
     * while the button and the link overwrite it before calling dismiss().
     */
    private var closeAction: String? = null
    /**
     * Guards onClosed so that repeated dismiss() calls report only once.
     */
    private var isClosed = false

    companion object {

    }

    /**
     * Base padding is turned off so the content's own margins define all spacing. The gray window
     * background is applied to the sheet, the navigation bar and the area behind the keyboard
     * alike.
     */
    init {
        setApplyTopPadding(false)
        setApplyBottomPadding(false)
        fixNavigationBar(Theme.key_windowBackgroundGray.toThemedColor())
        behindKeyboardColorKey = Theme.key_windowBackgroundGray
        setBackgroundColor(Theme.key_windowBackgroundGray.toThemedColor())
        // The content is wrapped in a ScrollView without a scrollbar or overscroll glow, so the
        // whole layout stays reachable when it is taller than the screen.
        setCustomView(
            ScrollView(context).apply {
                isVerticalScrollBarEnabled = false
                overScrollMode = View.OVER_SCROLL_NEVER
                addView(
                    createContent(),
                    LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP)
                )
            }
        )
    }

    override fun onDismissWithTouchOutside() {
        // The Elvis operator keeps a reason that was already set; otherwise the close is marked as
        // an outside tap before the base class handles it.
        closeAction = closeAction ?: "outside"
        super.onDismissWithTouchOutside()
    }

    override fun onBackPressed() {
        // Same first-writer rule as the outside tap, recording a back press.
        closeAction = closeAction ?: "back"
        super.onBackPressed()
    }

    override fun dismiss() {
        // With no reason yet, a container shifted down (translationY above 0, e.g. 120f mid-swipe)
        // counts as a swipe. Anything else, including a missing container, counts as "other".
        closeAction = closeAction
            ?: if ((containerView?.translationY ?: 0f) > 0f) "swipe" else "other"
        super.dismiss()
        // dismiss() can run more than once; the flag lets the callback fire only on the first
        // call, after the base dismissal.
        if (!isClosed) {
            isClosed = true
            onClosed(closeAction ?: "other")
        }
    }

    private fun createContent() = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        // LayoutHelper margins are in dp; the badge is a fixed 80 by 80 square, centered
        // horizontally with 21dp above and 16dp below.
        addView(
            createBadge(),
            LayoutHelper.createLinear(
                80,
                80,
                Gravity.TOP or Gravity.CENTER_HORIZONTAL,
                0,
                21,
                0,
                16
            )
        )
        addView(
            makeTextView(
                context,
                20f,
                Theme.key_dialogTextBlack,
                true,
                resourcesProvider
            ).apply {
                gravity = Gravity.CENTER
                text = forkString(R.string.stable_connection_first_help_title)
            },
            LayoutHelper.createLinear(
                LayoutHelper.MATCH_PARENT,
                LayoutHelper.WRAP_CONTENT,
                Gravity.TOP or Gravity.CENTER_HORIZONTAL,
                32f,
                0f,
                32f,
                9.66f
            )
        )
        addView(
            makeTextView(
                context,
                14f,
                Theme.key_dialogTextBlack,
                false,
                resourcesProvider
            ).apply {
                gravity = Gravity.CENTER
                text = forkString(R.string.stable_connection_first_help_subtitle)
            },
            LayoutHelper.createLinear(
                LayoutHelper.MATCH_PARENT,
                LayoutHelper.WRAP_CONTENT,
                Gravity.TOP or Gravity.CENTER_HORIZONTAL,
                32,
                0,
                32,
                24
            )
        )
        // Negative top and bottom margins of 3dp pull the card into the space of the subtitle
        // above and the caption below.
        addView(
            createPointsCard(),
            LayoutHelper.createLinear(
                LayoutHelper.MATCH_PARENT,
                LayoutHelper.WRAP_CONTENT,
                Gravity.TOP or Gravity.FILL_HORIZONTAL,
                9,
                -3,
                9,
                -3
            )
        )
        addView(
            createCaption(),
            LayoutHelper.createLinear(
                LayoutHelper.MATCH_PARENT,
                LayoutHelper.WRAP_CONTENT,
                Gravity.TOP or Gravity.FILL_HORIZONTAL,
                22,
                5,
                22,
                8
            )
        )
        // The confirm button writes its own reason before dismissing, so dismiss() does not fall
        // back to "swipe" or "other".
        addView(
            ButtonWithCounterView(context, resourcesProvider).apply {
                setRound()
                setText(telegramString(R.string.GotIt), false)
                setOnClickListener {
                    closeAction = "got_it"
                    dismiss()
                }
            },
            LayoutHelper.createLinear(
                LayoutHelper.MATCH_PARENT,
                48,
                Gravity.FILL_HORIZONTAL,
                12,
                12,
                12,
                8
            )
        )
    }

    private fun createBadge() = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        setImageResource(R.drawable.fork_ic_stable_connection_ok_alert)
    }

    /**
     * The card draws a rounded, shadowed white background with 16dp corners. Clipping to padding
     * and to children is turned off, so content may draw past those bounds.
     */
    private fun createPointsCard() = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        clipToPadding = false
        clipChildren = false
        background = Theme.createRoundRectDrawableShadowed(
            AndroidUtilities.dp(16f),
            Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider)
        )
        addPoint(
            iconRes = R.drawable.fork_ic_boosts_24,
            titleRes = R.string.stable_connection_first_help_auto_title,
            textRes = R.string.stable_connection_first_help_auto_text
        )
        addPoint(
            iconRes = R.drawable.msg2_secret,
            titleRes = R.string.stable_connection_first_help_secure_title,
            textRes = R.string.stable_connection_first_help_secure_text
        )
        // This icon is 27dp instead of the default 24dp; addPoint recomputes its margins so it
        // lines up with the other two.
        addPoint(
            iconRes = R.drawable.fork_ic_language_27,
            iconSizeDp = 27,
            titleRes = R.string.stable_connection_first_help_traffic_title,
            textRes = R.string.stable_connection_first_help_traffic_text
        )
    }

    /**
     * Appends one full-width row to the receiver layout: a tinted icon on the left, and a column
     * with a 16sp title above a 13sp gray description.
     */
    private fun LinearLayout.addPoint(
        iconRes: Int,
        titleRes: Int,
        textRes: Int,
        iconSizeDp: Int = 24
    ) {
        addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(
                    ImageView(context).apply {
                        setImageResource(iconRes)
                        // SRC_IN repaints every opaque pixel of the icon in the dialog text color,
                        // so the drawables follow the theme.
                        colorFilter = PorterDuffColorFilter(
                            Theme.getColor(Theme.key_dialogTextBlack, resourcesProvider),
                            PorterDuff.Mode.SRC_IN
                        )
                    },
                    LayoutHelper.createLinear(
                        iconSizeDp,
                        iconSizeDp,
                        Gravity.CENTER_VERTICAL or Gravity.LEFT,
                        29 - iconSizeDp / 2,
                        0,
                        61 - (29 - iconSizeDp / 2) - iconSizeDp,
                        0
                    )
                )
                addView(
                    LinearLayout(context).apply {
                        orientation = LinearLayout.VERTICAL
                        addView(
                            makeTextView(
                                context,
                                16f,
                                Theme.key_dialogTextBlack,
                                false,
                                resourcesProvider
                            ).apply {
                                text = forkString(titleRes)
                            },
                            LayoutHelper.createLinear(
                                LayoutHelper.MATCH_PARENT,
                                LayoutHelper.WRAP_CONTENT,
                                Gravity.TOP or Gravity.FILL_HORIZONTAL,
                                0f,
                                0f,
                                0f,
                                4.33f
                            )
                        )
                        addView(
                            makeTextView(
                                context,
                                13f,
                                Theme.key_windowBackgroundWhiteGrayText,
                                false,
                                resourcesProvider
                            ).apply {
                                text = forkString(textRes)
                            },
                            LayoutHelper.createLinear(
                                LayoutHelper.MATCH_PARENT,
                                LayoutHelper.WRAP_CONTENT,
                                Gravity.TOP or Gravity.FILL_HORIZONTAL
                            )
                        )
                    },
                    LayoutHelper.createLinear(
                        LayoutHelper.MATCH_PARENT,
                        LayoutHelper.WRAP_CONTENT,
                        Gravity.TOP or Gravity.FILL_HORIZONTAL,
                        0f,
                        10.66f,
                        20f,
                        11f
                    )
                )
            },
            LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT)
        )
    }

    /**
     * The caption text is gray with blue links; replaceSingleTag turns the tagged span of the
     * string into a clickable part that calls openSettings.
     */
    private fun createCaption() = LinksTextView(context, resourcesProvider).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider))
        setLinkTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText, resourcesProvider))
        text = AndroidUtilities.replaceSingleTag(
            forkString(R.string.stable_connection_first_help_caption),
            Theme.key_windowBackgroundWhiteBlueText,
            0,
            ::openSettings,
            resourcesProvider
        )
    }

    /**
     * Records the settings reason and closes the sheet, which reports that reason through
     * onClosed. Only then does it push the settings fragment onto parentFragment.
     */
    private fun openSettings() {
        closeAction = "settings"
        dismiss()
        parentFragment.presentFragment(StableConnectionSettingsFragment())
    }
}
