/*
 * Shows a bottom sheet that cannot be cancelled, asking the user either to consent to ad data use
 * or to buy a subscription, and reports the choice through onUserChoseAction and AnalyticsManager.
 * The constructor passes the two buttons to the base sheet. init adds four icon sections and
 * registers the dialog for forkPremiumChecked on every account's NotificationCenter, and dismiss()
 * removes those registrations. On attach, and on each premium-check notification, the sheet closes
 * itself if any subscription exists; otherwise the shown event is tracked once.
 */
package com.dalsaLix.ui.ads

import android.content.Context
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.ui.common.AnimatedHeaderSectionsBottomSheetDialog
import com.dalsaLix.ui.common.CommonBottomSheetDialog
import com.dalsaLix.ui.custom.IconSectionView
import com.dalsaLix.utils.helper.ForkPremiumHelper
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.R
import org.telegram.messenger.UserConfig
import org.telegram.ui.ActionBar.Theme

class AdConsentDataUsageDialog(
  context: Context,
  onUserChoseAction: Callbacks.Callback1<AdConsentUserChoice>
) : AnimatedHeaderSectionsBottomSheetDialog(
  context = context,
  false,
  animationResourceId = R.raw.fork_handshake,
  titleText = forkString(R.string.fork_ads_consent_to_use_dialog_title),
  subtitleText = forkString(R.string.fork_ads_consent_to_use_dialog_subtitle),
  positivePrimaryButton = CommonBottomSheetDialog.Button(
    text = forkString(R.string.fork_ads_consent_to_use_dialog_continue),
    onClickAction = {
      AnalyticsManager.trackEvent(AnalyticsEvent.AdConsentContinueClicked)
      onUserChoseAction(AdConsentUserChoice.CONSENT)
    }
  ),
  positiveSecondaryButton = CommonBottomSheetDialog.Button(
    text = forkString(R.string.fork_ads_consent_to_use_dialog_get_subscription),
    onClickAction = {
      AnalyticsManager.trackEvent(AnalyticsEvent.AdConsentBuyPremiumClicked)
      onUserChoseAction(AdConsentUserChoice.PREMIUM)
    }
  )
), NotificationCenter.NotificationCenterDelegate {

  // Guards AdConsentShown, so the event is sent at most once per dialog instance even if the sheet
  // is attached to a window again.
  private var isShownEventTracked = false

  init {
    // With all four flags off, back, swipe and outside touches cannot close the sheet, so the user
    // has to act on one of the offered choices.
    setCanceledOnTouchOutside(false)
    setCanDismissWithSwipe(false)
    setCanDismissWithTouchOutside(false)
    setCancelable(false)

    addSections(
      IconSectionView.Data(
        iconResId = R.drawable.fork_filter_icon_heart,
        text = forkString(R.string.fork_ads_consent_to_use_dialog_statement_1)
      ),
      IconSectionView.Data(
        iconResId = R.drawable.msg_stats,
        text = forkString(R.string.fork_ads_consent_to_use_dialog_statement_2)
      ),
      IconSectionView.Data(
        iconResId = R.drawable.fork_block_ad,
        text = AndroidUtilities.replaceSingleTag(
          forkString(R.string.fork_ads_consent_to_use_dialog_statement_3_lite),
          Theme.key_featuredStickers_addButton,
          0
        ) {
          // The inline link in statement 3 repeats the secondary button's PREMIUM path, then
          // closes the sheet itself through dismiss(), which also unregisters the observers.
          AnalyticsManager.trackEvent(AnalyticsEvent.AdConsentBuyPremiumClicked)
          onUserChoseAction(AdConsentUserChoice.PREMIUM)
          dismiss()
        }
      ),
      IconSectionView.Data(
        iconResId = R.drawable.msg_policy,
        text = SpannableString(forkString(R.string.fork_ads_consent_to_use_dialog_statement_4)).apply {
          // The span runs from 0 to length, so the whole fourth statement is painted in the same
          // accent color key used for the link in statement 3.
          setSpan(ForegroundColorSpan(Theme.getColor(Theme.key_featuredStickers_addButton)), 0, length, 0)
        }
      )
    )

    // Registers on each account index from 0 to MAX_ACCOUNT_COUNT - 1, because the premium check
    // can be posted on any account's center. An exception for one index is swallowed, so the
    // remaining accounts still get registered.
    for (a in 0 until UserConfig.MAX_ACCOUNT_COUNT) {
      try {
        NotificationCenter.getInstance(a).addObserver(this, NotificationCenter.forkPremiumChecked)
      } catch (ignore: Exception) {
      }
    }
  }

  override fun dismiss() {
    // super.dismiss() runs first, then this loop undoes the registration done in init; a dialog
    // that is never dismissed stays registered as an observer.
    super.dismiss()
    for (a in 0 until UserConfig.MAX_ACCOUNT_COUNT) {
      try {
        NotificationCenter.getInstance(a)
          .removeObserver(this, NotificationCenter.forkPremiumChecked)
      } catch (ignore: Exception) {
      }
    }
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // If a subscription is already known at attach time, the sheet closes before AdConsentShown is
    // sent, so the event only counts sheets that stay open.
    if (ForkPremiumHelper.hasAnySubscription()) {
      dismiss()
    } else if (!isShownEventTracked) {
      isShownEventTracked = true
      AnalyticsManager.trackEvent(AnalyticsEvent.AdConsentShown)
    }
  }

  override fun didReceivedNotification(id: Int, account: Int, vararg args: Any) {
    // Other notification ids are ignored, and a premium check that finds no subscription leaves
    // the sheet open.
    if (id == NotificationCenter.forkPremiumChecked) {
      if (ForkPremiumHelper.hasAnySubscription()) {
        dismiss()
      }
    }
  }

  enum class AdConsentUserChoice {
    CONSENT,
    PREMIUM,
  }
}
