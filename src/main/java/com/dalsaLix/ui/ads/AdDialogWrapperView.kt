/*
 * Wraps an ad view shown as a row in a dialog list and routes its touches. Badge gestures go first
 * to AdOptionsBadgeTouchController. Other events reach the children, then update the pressed
 * state, then feed a GestureDetector that turns a single tap into sound control, feedback or an ad
 * click, and a long press into a context menu. The menu is built lazily and cached in popupMenu;
 * each close path clears it and calls delegate.onHideAdPopupMenu, while each show calls
 * onShowAdPopupMenu. The ad holder comes from the cell, or else from the helper for the current
 * placement.
 */
package com.dalsaLix.ui.ads

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.dalsaLix.feature.advertisement.data.AdHolder
import com.dalsaLix.feature.advertisement.view.AdViewHolder
import com.dalsaLix.fork.enums.DialogTranslationType
import com.dalsaLix.fork.enums.ForkPremiumFeatureData
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.staticCurrentAccount
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.manager.MessagesControllerNavigationSource
import com.dalsaLix.manager.ads.helper.AdsArchiveHelper
import com.dalsaLix.manager.ads.helper.AdsChatsListHelper
import com.dalsaLix.manager.ads.helper.AdsSearchHelper
import com.dalsaLix.model.translation.TranslationArgs
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.utils.extentions.common.vibrate
import com.dalsaLix.utils.helper.AdsPlatformHelper
import com.dalsaLix.utils.helper.ForkPremiumHelper
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.Components.BulletinFactory
import org.telegram.ui.Components.ItemOptions
import org.telegram.ui.Components.LayoutHelper
import org.telegram.ui.Components.TranslateAlert2
import org.telegram.ui.LaunchActivity
import timber.log.Timber

/**
 * Обертка для AdDialogCell, обрабатывающая нажатия на рекламный диалог в списке:
 * одиночное нажатие, долгое нажатие (открывает контекстное меню) и нажатие на бейдж
 *
 * @param context контекст
 * @param adViewHolder содержит view рекламы, которая добавляется в обертку
 * @param adDialogCell реализация диалога в списке
 */
class AdDialogWrapperView(
  context: Context,
  adViewHolder: AdViewHolder,
  private val adDialogCell: AdDialogCell,
  private val adPlacement: AdPlacement,
  private val fragment: BaseFragment,
  private val delegate: AdDialogDelegate,
) : FrameLayout(context), AdOptionsBadgeTouchDelegate {

  /**
   * Receives this wrapper as its delegate and calls back into isBadgeHit, setBadgePressed,
   * attemptProviderMenuClick and showFallbackMenu below.
   */
  private val badgeTouchController = AdOptionsBadgeTouchController(context, this)
  /**
   * Exists only while the view is attached: it is created in onAttachedToWindow and cleared on
   * detach, so no gestures are recognized while detached.
   */
  private var gestureDetector: GestureDetector? = null
  /**
   * Non-null means a menu has been built. It is reset to null on every close, so the next open
   * rebuilds it from the current ad holder.
   */
  private var popupMenu: ItemOptions? = null

  init {
    isClickable = true
    isFocusable = true
    // The ad view fills the wrapper, and FOCUS_AFTER_DESCENDANTS lets its children take focus
    // before the wrapper does.
    addView(adViewHolder.adView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT))
    descendantFocusability = FOCUS_AFTER_DESCENDANTS
  }

  private fun showContextMenu(byLongPress: Boolean) {
    // A menu is built only when none is cached; an existing menu is just shown again.
    if (popupMenu == null) {
      val adHolder = getCurrentAdHolder()
      val advertiserInfo = adHolder?.ownAd?.assets?.data?.advertiserInfo

      // The same flag is passed to makeOptions and decides whether the Sponsor item is added.
      val hasInfo = hasInfo(advertiserInfo)

      if (StorageGateway.isLogsEnabled) {
        Timber.d("Ads advertiserInfo: $advertiserInfo, hasInfo: ${hasInfo(advertiserInfo)}")
      }

      // The advertiser-info swipeback is created on the first tap of the Sponsor item and reused
      // for later taps within this menu.
      var swipeback: ItemOptions? = null
      val xButtonMenu = ItemOptions.makeOptions(fragment, this, hasInfo)
        .apply {
          setLongPressSelectionEnabled(false)
          if (hasInfo && advertiserInfo != null) {
            add(R.drawable.msg_channel, telegramString(R.string.SponsoredMessageSponsor)) {
              if (swipeback == null) {
                swipeback = createAdvertiserInfoSwipeback(context, advertiserInfo) {
                  BulletinFactory.of(fragment).createCopyBulletin(telegramString(R.string.TextCopied)).show()
                }
              }
              openSwipeback(swipeback)
            }
            addGap()
          }
          // Hide does not remove the ad; it shows the premium-required dialog for DISABLE_ADS and
          // then closes the menu.
          add(R.drawable.fork_ic_restrict_24, telegramString(R.string.Hide)) {
            ForkPremiumHelper.showPremiumRequiredDialog(LaunchActivity.getLastFragment(), ForkPremiumFeatureData.DISABLE_ADS) {}
            popupMenu?.dismiss()
            popupMenu = null
            delegate.onHideAdPopupMenu()
          }

          add(R.drawable.msg_translate, forkString(R.string.chat_long_action_translate)) {
            // Without a holder there is no text to translate, so the item does nothing and the
            // menu stays open.
            adHolder ?: return@add
            val text = adHolder.getTextFromAdToTranslate()
            if (StorageGateway.isLogsEnabled) {
              Timber.d("translate onClick() | adHolder: $adHolder, text: $text")
            }
            TranslateAlert2.showAlert(
              context,
              LaunchActivity.getLastFragment(),
              staticCurrentAccount,
              "",
              "",
              text,
              null,
              false,
              null,
              null,
              TranslationArgs(DialogTranslationType.INCOMING, text, null),
              null,
            )

            popupMenu?.dismiss()
            popupMenu = null
            delegate.onHideAdPopupMenu()
          }
        }
        .addIf(AdsPlatformHelper.isEntryAvailable(), R.drawable.fork_filter_icon_channel, forkString(R.string.ads_platform_context_menu_title)) {
          AdsPlatformHelper.open(fragment)
          popupMenu?.dismiss()
          popupMenu = null
          delegate.onHideAdPopupMenu()
        }
      popupMenu = xButtonMenu
      // Covers closes that do not go through an item handler: it clears the cache and notifies the
      // delegate.
      popupMenu?.setOnDismiss {
        popupMenu = null
        delegate.onHideAdPopupMenu()
      }
    }

    // Haptic feedback only for a long press; the fallback path from the badge opens the menu
    // silently.
    if (byLongPress) {
      vibrate()
    }

    popupMenu?.show()
    // The delegate is told on every show, including when a cached menu is shown again.
    delegate.onShowAdPopupMenu(this)
  }

  /**
   * requireNotNull throws if the cell has no container. Otherwise the navigation source is
   * refreshed from the fragment before the container is returned.
   */
  fun getAdViewContainer(): AdViewContainer =
    requireNotNull(adDialogCell.container).also {
      it.navigationSource = MessagesControllerNavigationSource.fromFragment(fragment)
    }

  /**
   * Returns whether a menu was open. Only in that case does it dismiss the menu and notify the
   * delegate, so calling it with no menu open has no effect.
   */
  fun closePopupMenu(): Boolean {
    val isOpened = popupMenu?.isShown == true
    if (isOpened) {
      popupMenu?.dismiss()
      popupMenu = null
      delegate.onHideAdPopupMenu()
    }
    return isOpened
  }

  override fun dispatchTouchEvent(event: MotionEvent): Boolean {
    // While the container runs a synthetic click, events go straight to the children and skip
    // badge handling, pressed state and gestures, so the synthetic tap is not intercepted.
    if (adDialogCell.container?.syntheticClickInProgress == true) {
      return super.dispatchTouchEvent(event)
    }
    // An event consumed by the badge controller reaches neither the children nor the gesture
    // detector.
    if (badgeTouchController.handle(event)) return true

    // The feedback icon's pressed look is released on UP or CANCEL before the children see the
    // event.
    if ((event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL)) {
      updateFeedbackPressedState(adDialogCell.container?.feedbackImageView, event, false)
    }

    // The order is children, then pressed state, then gesture detector; the event counts as
    // handled if either the children or the detector handled it.
    val result = super.dispatchTouchEvent(event)

    updatePressedState(event)

    val gestured = gestureDetector?.onTouchEvent(event) ?: false
    return result || gestured
  }

  /**
   * Mirrors the pressed state onto the cell and uses the touch point as its hotspot; MOVE and
   * other actions leave the state unchanged.
   */
  private fun updatePressedState(event: MotionEvent) {
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        isPressed = true
        adDialogCell.drawableHotspotChanged(event.x, event.y)
        adDialogCell.isPressed = true // Set AdDialogCell as pressed
      }

      MotionEvent.ACTION_UP,
      MotionEvent.ACTION_CANCEL -> {
        isPressed = false
        adDialogCell.isPressed = false
      }
    }
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    gestureDetector = GestureDetector(context, AdsDialogGestureListener())
  }

  override fun onDetachedFromWindow() {
    // Detach clears the menu, the badge press, the cell's pressed state and the detector before
    // calling super, so nothing stays highlighted or open.
    closePopupMenu()
    badgeTouchController.reset()
    adDialogCell.isPressed = false
    gestureDetector = null
    super.onDetachedFromWindow()
  }

  /**
   * The cell's own holder wins; otherwise the static holder of the helper for this placement is
   * used, and any other placement gives null.
   */
  private fun getCurrentAdHolder(): AdHolder? = adDialogCell.adHolder ?:
  when (adPlacement) {
    AdPlacement.CHATS_LIST -> AdsChatsListHelper.adHolder
    AdPlacement.ARCHIVE -> AdsArchiveHelper.adHolder
    AdPlacement.SEARCH -> AdsSearchHelper.adHolder
    else -> null
  }

  /**
   * There are two routes. With provider forwarding active, a synthetic tap goes to the provider
   * badge target and its result is returned. Otherwise the feedback icon is clicked only if the
   * provider supports feedback, and performClick must report a handled click. Any other case
   * returns false.
   */
  override fun attemptProviderMenuClick(): Boolean {
    if (adDialogCell.container?.providerForwardingActive == true) {
      val providerTarget = adDialogCell.container?.providerBadgeTarget()
      if (StorageGateway.isLogsEnabled) {
        Timber.d("Ads attemptProviderMenuClick | target=${providerTarget?.javaClass?.name}, hasOnClick=${providerTarget?.hasOnClickListeners()}, size=${providerTarget?.width}x${providerTarget?.height}")
      }
      return providerTarget?.dispatchSyntheticTapHandled() == true
    }

    val adHolder = getCurrentAdHolder()
    return if (
      adHolder?.adAssets?.isFeedbackAvailableForProvider == true &&
      adDialogCell.container?.feedbackImageView?.performClick() == true
    ) {
      true
    } else {
      false
    }
  }

  override fun getFeedbackView(): View? = adDialogCell.container?.feedbackImageView

  override fun isBadgeHit(x: Float, y: Float): Boolean = adDialogCell.isDialogBadgeHit(x, y)

  override fun setBadgePressed(pressed: Boolean) {
    adDialogCell.setDialogBadgePressed(pressed)
  }

  override fun resetBadgePressed() {
    adDialogCell.resetDialogBadgePressed()
  }

  /**
   * True whenever either route in attemptProviderMenuClick could apply.
   */
  override fun isProviderRoutingEnabled(): Boolean =
    getCurrentAdHolder()?.adAssets?.isFeedbackAvailableForProvider == true || adDialogCell.container?.providerForwardingActive == true

  /**
   * Opens the same context menu as a long press, but without vibration.
   */
  override fun showFallbackMenu() {
    showContextMenu(byLongPress = false)
  }

  /**
   * Обработка нажатий на разные области диалога
   */
  private inner class AdsDialogGestureListener : GestureDetector.SimpleOnGestureListener() {

    override fun onSingleTapUp(e: MotionEvent): Boolean {
      // A tap on the sound control is consumed first, before the feedback icon or the ad click are
      // checked; every single tap returns true.
      if (adDialogCell.container?.let { handTapToSoundControl(it, e) } == true) {
        return true
      }
      // Проверяем, попали ли по кнопке настроек Feedback
      if (!handleFeedbackViewTouchEvent(adDialogCell.container?.feedbackImageView, e) && !delegate.isPossibleToClickAd()) {
        dispatchAdClickThroughRoot(getAdViewContainer())
      }
      return true
    }

    override fun onLongPress(e: MotionEvent) {
      showContextMenu(byLongPress = true)
    }
  }

  /**
   * Implemented by the list owner to learn which wrapper has its menu open; onHideAdPopupMenu
   * carries no wrapper, so only the latest show identifies one.
   */
  interface AdDialogDelegate {
    /**
     * Спрашивает, возможно ли произвести переход по рекламе
     */
    fun isPossibleToClickAd(): Boolean
    fun onShowAdPopupMenu(adDialogWrapperView: AdDialogWrapperView)
    fun onHideAdPopupMenu()
  }
}
