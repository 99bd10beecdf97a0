/*
 * Builds a confirmation bottom sheet with an animated header, a title and subtitle from string
 * resources, a primary button wired to the premium action and a negative button wired to the skip
 * action. The init block then locks every dismissal path and appends icon sections in a fixed
 * order, some of them conditional. Two of these sections carry tappable links that run a callback
 * and then close the sheet.
 */
package com.dalsaLix.ui.premium.subscription

import android.content.Context
import androidx.annotation.StringRes
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.isGooglePlayEdition
import com.dalsaLix.fork.utils.Callbacks.Callback
import com.dalsaLix.ui.common.AnimatedHeaderSectionsBottomSheetDialog
import com.dalsaLix.ui.common.CommonBottomSheetDialog.Button
import com.dalsaLix.ui.custom.IconSectionView.Data
import com.dalsaLix.utils.helper.ForkPremiumHelper
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.LocaleController
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.Theme

/**
 * Bottom sheet confirming the skip of the welcome offer: the primary button runs the premium
 * action and the negative button runs the skip action.
 */
internal class WelcomeOfferConfirmationDialog(
    context: Context,
    headerIcon: Int,
    @StringRes titleRes: Int,
    @StringRes subtitleRes: Int,
    positiveButtonText: String,
    @StringRes negativeButtonTextRes: Int,
    trialDuration: Int?,
    onGetPremiumClickAction: Callback,
    onSkipClickAction: Callback,
    onBotSubscriptionClickAction: Callback
) : AnimatedHeaderSectionsBottomSheetDialog(
    context = context,
    animationResourceId = headerIcon,
    titleText = forkString(titleRes),
    subtitleText = forkString(subtitleRes),
    positivePrimaryButton = Button(
        text = positiveButtonText,
        onClickAction = onGetPremiumClickAction
    ),
    negativeButton = Button(
        text = forkString(negativeButtonTextRes),
        onClickAction = onSkipClickAction
    ),
) {

    init {
        // The dialog can only be closed through one of its buttons
        setCanceledOnTouchOutside(false)
        setCanDismissWithSwipe(false)
        setCanDismissWithTouchOutside(false)
        // Together these block outside touches, swipes and the back key, since
        // setCancelable(false) stops the Dialog from being cancelled by a back press.
        setCancelable(false)

        // The trial section comes first and only for a positive duration: null, 0 or a negative
        // value skip it, while a value such as 7 is formatted into the trial string.
        if (trialDuration != null && trialDuration > 0) {
            Data(
                iconResId = R.drawable.menu_gift,
                text = LocaleController.formatStringInternal(
                    R.string.fork_premium_close_welcome_offer_trial,
                    trialDuration
                ),
            ).also { addSections(it) }
        }

        // These two sections are always added, after the optional trial section.
        addSections(
            Data(
                iconResId = R.drawable.fork_block_ad,
                text = AndroidUtilities.replaceSingleTag(
                    forkString(R.string.fork_premium_close_welcome_offer_no_ads),
                    Theme.key_featuredStickers_addButton, 0
                ) {
                    // The tagged span of the no-ads text acts as a link: it runs the same premium
                    // action as the primary button, then closes the sheet.
                    onGetPremiumClickAction.invoke()
                    dismiss()
                },
            ),
            Data(
                iconResId = R.drawable.fork_filter_icon_heart,
                text = forkString(
                    R.string.fork_premium_close_welcome_offer_cancelable
                ),
            )
        )

        // The bot purchase section is appended last, and only when bot payment is available and
        // the build is the Google Play edition.
        if (ForkPremiumHelper.isBotPaymentAvailable() && isGooglePlayEdition()) {
            Data(
                iconResId = R.drawable.msg_policy,
                text = AndroidUtilities.replaceSingleTag(
                    forkString(R.string.fork_premium_close_welcome_offer_bot_purchase),
                    Theme.key_featuredStickers_addButton, 0
                ) {
                    // Tapping its link runs the bot subscription action, which has no button of
                    // its own, then closes the sheet.
                    onBotSubscriptionClickAction.invoke()
                    dismiss()
                },
                tintColorKey = Theme.key_featuredStickers_addButton,
            ).also { addSections(it) }
        }
    }
}
