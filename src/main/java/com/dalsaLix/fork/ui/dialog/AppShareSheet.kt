/*
 * Bottom sheet with a title, a description chosen by Content and two buttons. Share closes the
 * sheet, waits for the referral link through withLink and then sends the invite text, either as an
 * SMS to userToShare's phone or through the system chooser. Copy link closes the sheet and copies
 * the download link once the link is ready. The account is fixed when the sheet is built, so a
 * later account switch does not change what is shared; if no activity is found behind the context,
 * both buttons close the sheet and do nothing else.
 */
package com.dalsaLix.fork.ui.dialog

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.toThemedColor
import com.dalsaLix.utils.extentions.common.safeThrottledClick
import com.dalsaLix.utils.helper.referral.ReferralLinkHelper
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.ContactsController
import org.telegram.messenger.R
import org.telegram.messenger.UserConfig
import org.telegram.tgnet.TLRPC
import org.telegram.ui.ActionBar.BottomSheet
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.LayoutHelper
import org.telegram.ui.Stories.recorder.ButtonWithCounterView

/**
 * Shares the app: the invite text with the user's invite link, sent through the system share
 * sheet, or by SMS when a user with a phone number is invited.
 */
class AppShareSheet private constructor(
    context: Context,
    resourcesProvider: Theme.ResourcesProvider?,
    private val content: Content,
    private val userToShare: TLRPC.User?,
) : BottomSheet(context, false, resourcesProvider) {

    /** What the sheet speaks of above the share buttons. */
    enum class Content(val descriptionResId: Int) {
        APP(R.string.dialogs_banner_app_share_description),
        STABLE_CONNECTION(R.string.stable_connection_hero_invite_footer),
    }

    /**
     * Plain app sharing: APP description and no user, so Share always opens the chooser.
     */
    constructor(context: Context, resourcesProvider: Theme.ResourcesProvider?) :
        this(context, resourcesProvider, Content.APP, null)

    /**
     * Shows the given content with no user, so Share goes through the chooser.
     */
    constructor(activity: Activity, resourcesProvider: Theme.ResourcesProvider?, customShareContent: Content, sourceTag: String) :
        this(activity, resourcesProvider, customShareContent, null)

    /**
     * Uses the APP description and keeps userToShare, so Share texts that user by SMS when they
     * have a phone number.
     */
    constructor(parentActivity: Activity, chatToShare: TLRPC.Chat?, userToShare: TLRPC.User?, link: String) :
        this(parentActivity, null, Content.APP, userToShare)

    private val account = UserConfig.selectedAccount

    /**
     * A getter, so the invite text and link are read again each time share runs, after withLink
     * has loaded the link.
     */
    private val shareText: String
        get() = ReferralLinkHelper.withLink(ContactsController.getInstance(account).getInviteText(0), account)

    init {
        setCustomView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), AndroidUtilities.dp(8))
            addView(TextView(context).apply {
                gravity = Gravity.CENTER
                setTextColor(Theme.key_dialogTextBlack.toThemedColor())
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
                typeface = AndroidUtilities.bold()
                text = forkString(R.string.dialogs_banner_app_share_title)
            }, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 24f, 16f, 24f, 8f))
            addView(TextView(context).apply {
                gravity = Gravity.CENTER
                setTextColor(Theme.key_dialogTextBlack.toThemedColor())
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                text = forkString(content.descriptionResId)
            }, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 24f, 0f, 24f, 20f))
            addView(ButtonWithCounterView(context, null).setRound().apply {
                setText(forkString(R.string.common_share), false)
                // dismiss only hides the sheet; its context stays usable for withLink and
                // startActivity afterwards.
                safeThrottledClick {
                    dismiss()
                    share()
                }
            }, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48, 0f, 0f, 0f, 8f))
            addView(ButtonWithCounterView(context, false, null).setRound().apply {
                setText(forkString(R.string.CopyLink), false)
                safeThrottledClick {
                    dismiss()
                    // The download link, not the invite text, goes to the clipboard, and only once
                    // loadLink runs the action.
                    withLink { AndroidUtilities.addToClipboard(ReferralLinkHelper.getDownloadLink(account)) }
                }
            }, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48))
        })
    }

    /** Shares the text once the invite link is known (it is fetched first when missing). */
    private fun share() = withLink {
        val phone = userToShare?.phone
        // A non-empty phone chooses the SMS path. For phone 12345 the URI is smsto:+12345, because
        // the code adds the plus itself.
        val intent = if (!phone.isNullOrEmpty()) {
            Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+$phone")).putExtra("sms_body", shareText)
        } else {
            // Otherwise the user picks from the apps that accept plain text, in a chooser titled
            // with the share string.
            Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shareText), forkString(R.string.common_share))
        }
        context.startActivity(intent)
    }

    private fun withLink(action: Runnable) {
        // The dialog's context wraps the activity that shows it.
        val activity = AndroidUtilities.findActivity(context) ?: return
        // Reached only with an activity; otherwise withLink has already returned and the action
        // never runs.
        ReferralLinkHelper.loadLink(activity, account, action)
    }
}
