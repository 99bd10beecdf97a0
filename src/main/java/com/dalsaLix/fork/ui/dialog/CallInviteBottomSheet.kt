/*
 * Builds a bottom sheet that offers to invite a user or to call them anyway. The init block wraps
 * the column from createContentView in a scroll view. Each button dismisses the sheet before it
 * runs its caller-supplied callback, so the callback can open other UI without this sheet still
 * showing. The description puts the user's display name, in bold, into a localized template.
 */
package com.dalsaLix.fork.ui.dialog

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.toThemedColor
import com.dalsaLix.utils.extentions.common.safeThrottledClick
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.R
import org.telegram.messenger.UserObject
import org.telegram.tgnet.TLRPC
import org.telegram.ui.ActionBar.BottomSheet
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.LayoutHelper
import org.telegram.ui.Components.RLottieImageView
import org.telegram.ui.Components.TypefaceSpan
import org.telegram.ui.Stories.recorder.ButtonWithCounterView

class CallInviteBottomSheet(
    context: Context,
    user: TLRPC.User,
    private val onInviteClick: () -> Unit,
    private val onCallAnywayClick: () -> Unit,
) : BottomSheet(context, false) {

    /**
     * The content sits in a ScrollView with no scrollbar or overscroll glow, so the column can
     * still be scrolled when it is taller than the available height.
     */
    init {
        val scrollView = ScrollView(context).apply {
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            addView(createContentView(user), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT))
        }
        setCustomView(scrollView)
        // Tints the navigation bar with the dialog background color so it blends with the sheet.
        fixNavigationBar(Theme.key_dialogBackground.toThemedColor())
    }

    private fun createContentView(user: TLRPC.User): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), AndroidUtilities.dp(8))

        addView(RLottieImageView(context).apply {
            // The animation is decoded at 110 by 110, which matches the 110 dp layout size below,
            // and it plays once because auto-repeat is off.
            setAnimation(R.raw.fork_phone, 110, 110)
            setAutoRepeat(false)
            playAnimation()
        }, LayoutHelper.createLinear(110, 110, Gravity.CENTER_HORIZONTAL, 0, 12, 0, 0))

        addView(TextView(context).apply {
            gravity = Gravity.CENTER
            setTextColor(Theme.key_dialogTextBlack.toThemedColor())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            typeface = AndroidUtilities.bold()
            text = forkString(R.string.voip_call_invite_title)
        }, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 24f, 16f, 24f, 8f))

        addView(TextView(context).apply {
            gravity = Gravity.CENTER
            setTextColor(Theme.key_dialogTextBlack.toThemedColor())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setLineSpacing(AndroidUtilities.dp(2).toFloat(), 1f)
            text = createDescription(user)
        }, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 24f, 0f, 24f, 20f))

        // Primary action: dismiss runs before onInviteClick, so the sheet is already closing when
        // the callback starts.
        addView(ButtonWithCounterView(context, null).setRound().apply {
            setText(forkString(R.string.voip_call_invite_button), false)
            safeThrottledClick {
                dismiss()
                onInviteClick()
            }
        }, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48))

        // Secondary action, styled as bold blue text, works like the invite button: it dismisses
        // the sheet and then runs onCallAnywayClick.
        addView(TextView(context).apply {
            gravity = Gravity.CENTER
            setTextColor(Theme.key_dialogTextBlue2.toThemedColor())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            typeface = AndroidUtilities.bold()
            setPadding(0, AndroidUtilities.dp(14), 0, AndroidUtilities.dp(6))
            text = forkString(R.string.voip_call_invite_call_anyway_button)
            safeThrottledClick {
                dismiss()
                onCallAnywayClick()
            }
        }, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT))
    }

    /**
     * Bolds the whole user name, lets replaceTags process markup in the localized template, then
     * replaceCharSequence swaps the %1$s placeholder for the styled name and keeps its span; for a
     * user named Ann, the placeholder becomes a bold Ann inside the message.
     */
    private fun createDescription(user: TLRPC.User): CharSequence {
        val userName = SpannableString(UserObject.getUserName(user))
        userName.setSpan(TypefaceSpan(AndroidUtilities.bold()), 0, userName.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return AndroidUtilities.replaceCharSequence(
            "%1\$s",
            AndroidUtilities.replaceTags(forkString(R.string.voip_call_invite_description)),
            userName,
        )
    }
}
