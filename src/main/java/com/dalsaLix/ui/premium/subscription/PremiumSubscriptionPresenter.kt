/*
 * Drives the premium subscription screen. It loads store subscription plans for the premium and
 * lite tabs and turns them into selectable tiers. It renders the description, status texts and
 * subscribe button, then starts either a store purchase or a chat with the payment bot. One class
 * covers three modes: a welcome offer built from the constructor's offer data, a demo flow that
 * grants premium after a rewarded ad, and the regular purchase flow. onFirstViewAttach registers
 * for the premium-activated notification and picks the mode; onDestroy unregisters and marks the
 * screen closed. The click handlers and rendering methods share the selected tier, the loaded
 * plans and the button state; Rx results are observed on the UI scheduler and ad callbacks are
 * moved to the main thread before they touch that state.
 */
package com.dalsaLix.ui.premium.subscription

import android.app.Activity
import android.os.Looper
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import com.dalsaLix.billing.data.manager.PremiumBillingManager
import com.dalsaLix.billing.domain.model.BillingProduct
import com.dalsaLix.billing.domain.model.PurchaseData
import com.dalsaLix.billing.domain.model.PurchaseErrorType
import com.dalsaLix.billing.domain.model.PurchaseResult
import com.dalsaLix.billing.domain.model.premium.PremiumPaymentPlan
import com.dalsaLix.billing.domain.model.premium.PurchaseProductPlatform
import com.dalsaLix.billing.domain.model.premium.WelcomeOfferData
import com.dalsaLix.common.TelegramConstants
import com.dalsaLix.fork.extensions.isGooglePlayEdition
import com.dalsaLix.fork.extensions.runOnUI
import com.dalsaLix.fork.extensions.userConfig
import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.gateway.TelegramControllersGateway
import com.dalsaLix.manager.RemoteAppConfigManager
import com.dalsaLix.manager.ads.AdsManager
import com.dalsaLix.manager.ads.helper.reward.AdsLoadingCallbacks
import com.dalsaLix.manager.ads.helper.reward.AdsRewardHelper
import com.dalsaLix.manager.ads.reward.PremiumDemoRewardHelper
import com.dalsaLix.manager.premium.StorePurchaseReporter
import com.dalsaLix.model.premium.PremiumSubscribeButtonState
import com.dalsaLix.storage.common.AppConfiguration
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.utils.extentions.orZero
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.storage.AppConfigPreferenceHelper
import com.dalsaLix.storage.domain.storage.ForkPremiumPreferenceHelper
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.ui.base.mvp.base.BasePresenter
import com.dalsaLix.utils.debug.SentryHelper
import com.dalsaLix.utils.extentions.common.addRepeatingItems
import com.dalsaLix.utils.extentions.common.showForkErrorBulletin
import com.dalsaLix.utils.extentions.common.showForkPremiumBulletin
import com.dalsaLix.utils.extentions.common.showLooperToast
import com.dalsaLix.utils.formatter.DateFormatter
import com.dalsaLix.utils.helper.ForkPremiumHelper
import io.reactivex.Observable
import io.reactivex.Single
import java.util.Date
import moxy.InjectViewState
import org.telegram.messenger.LocaleController
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.R
import org.telegram.tgnet.TLRPC
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.Components.URLSpanBrowser
import org.telegram.ui.LaunchActivity
import org.telegram.ui.PremiumPreviewFragment

/**
 * Constructor values stay fixed for the presenter's life: source is sent only with the purchased
 * analytics event, a non-null welcomeOfferData switches on welcome offer mode, and isDemoFlow
 * switches on demo mode. The presenter is also a NotificationCenter delegate so it can react to
 * premium activation.
 */
@InjectViewState
class PremiumSubscriptionPresenter(
  private val source: String,
  private val welcomeOfferData: WelcomeOfferData?,
  private val isDemoFlow: Boolean,
  private val appConfigPreferenceHelper: AppConfigPreferenceHelper,
  private val billingManager: PremiumBillingManager,
  private val premiumPreferenceHelper: ForkPremiumPreferenceHelper,
  val resourceManager: ResourceManager,
  private val schedulersProvider: SchedulersProvider,
  private val telegramControllersGateway: TelegramControllersGateway
) : BasePresenter<PremiumSubscriptionView>(),
  NotificationCenter.NotificationCenterDelegate {

  companion object

  /**
   * Debug lines are written with its tagPrefix and only when StorageGateway.isLogsEnabled is true.
   */
  private val taggedTimber = TaggedTimber("Premium Subscription")

  /**
   * Built once at construction from welcomeOfferData. It is null when there is no offer or the
   * offer plan has no available product. When set, it replaces loaded plans in loadSubscriptions
   * and selects the welcome description in renderScreenData.
   */
  private val welcomeOfferTier = mapWelcomeSubscriptionTier()

  /**
   * Tier the subscribe button acts on. When it is null, onSubscribeClick falls back to the bot
   * flow and the button shows the subscribe-via-bot text. onTiersLoaded resets it to the first
   * premium tier, or else the first lite tier.
   */
  private var selectedTier: PremiumPreviewFragment.SubscriptionTier? = null

  /**
   * Store product ids the user already owns. loadSubscriptions fills this only on Google Play
   * editions, and onSubscribeClick refuses to buy any of them again.
   */
  private var purchasedSubsProductIds: List<String> = emptyList()
  /**
   * Premium and lite plans are kept so findPlanForTier can map a tier back to its plan, and so the
   * premium-activated notification can rebuild tiers without loading again.
   */
  private var premiumPaymentPlans: List<PremiumPaymentPlan> = emptyList()
  private var litePaymentPlans: List<PremiumPaymentPlan> = emptyList()
  /**
   * Lite tiers currently offered; findPlanForTier uses membership here to decide whether to search
   * lite plans. It is empty when the user already owns premium or lite.
   */
  private var liteTiers: List<PremiumPreviewFragment.SubscriptionTier> = emptyList()
  /**
   * Only getDefaultBotStartCommand reads this; changing tabs triggers no redraw.
   */
  private var currentTab: ForkPremiumTab = ForkPremiumTab.PREMIUM
  /**
   * Last state sent to the view through updateButtonState. While it is Loading, onPlanSelected
   * stores the new tier but does not redraw the button, so the loading state of a running load or
   * purchase stays on screen.
   */
  private var buttonState: PremiumSubscribeButtonState = PremiumSubscribeButtonState.Loading

  /**
   * True from a demo ad request until one of its outcome callbacks runs. It blocks repeat taps in
   * onGetDemoPremiumClick, and the config wait checks it before starting the ad SDK.
   */
  var isDemoSubmissionInProgress: Boolean = false

  /**
   * Set in onDestroy; after that, demo outcomes are shown over the current fragment instead of
   * through this presenter's view.
   */
  var isScreenClosed = false

  /**
   * Volatile makes the write from the awaitConfig callback visible to onDestroy, which uses it to
   * decide on the keeps-loading-in-background toast.
   */
  @Volatile
  private var isAwaitingAdsConfig = false

  /**
   * Set once the ad reports that it is showing. finishDemoAttemptWithError uses it to tell an ad
   * that never appeared, which closes the demo flow, from a later error, which only shows a
   * bulletin.
   */
  var isDemoAdShown = false

  fun onTierTabSelected(tab: ForkPremiumTab) {
    currentTab = tab
  }

  fun onPlanSelected(tier: PremiumPreviewFragment.SubscriptionTier?) {
    selectedTier = tier

    if (buttonState != PremiumSubscribeButtonState.Loading) {
      renderButtonPlan()
    }
  }

  @JvmOverloads
  fun startSubscriptionBotFlow(preObtainedPlan: PremiumPaymentPlan? = null) {
    // Without bot payment it only shows a generic error and changes no state.
    if (!ForkPremiumHelper.isBotPaymentAvailable()) {
      viewState.showToast(resourceManager.getString(R.string.common_error_unexpected))
      return
    }

    // Set on every path that reaches the bot, including when no plan was found.
    ForkPremiumHelper.shouldForceCheckPremiumStatus = true

    val paymentPlan = preObtainedPlan
      ?: selectedTier?.let { findPlanForTier(it) }
      ?: welcomeOfferData?.offerPlan

    AnalyticsManager.trackEvent(
      if (welcomeOfferData != null) {
        AnalyticsEvent.IntroOfferSubscribeAlternativeClicked
      } else {
        // orZero turns a missing plan into a month count of 0.
        AnalyticsEvent.ClickAlternativeBuyForkPremiumButton(paymentPlan?.monthsCount.orZero())
      }
    )

    val username = paymentPlan?.botProduct?.username ?: AppConfiguration.Bots.getPremiumBotUsername()
    val command = paymentPlan?.botProduct?.command ?: getDefaultBotStartCommand()

    if (welcomeOfferData != null) {
      // The start URL carries only the parameter, so a command like "/start premium" becomes
      // "premium" after removePrefix and trim.
      viewState.openWelcomeOfferUrl(
        TelegramConstants.getBotStartUrl(
          username = username,
          startParam = command.removePrefix("/start").trim()
        )
      )
    } else {
      viewState.openBotDialogScreen(username, command)
    }
  }

  /**
   * For example, on the LITE tab this returns "/start lite".
   */
  private fun getDefaultBotStartCommand(): String {
    return "/start " + when (currentTab) {
      ForkPremiumTab.LITE -> "lite"
      ForkPremiumTab.PREMIUM -> "premium"
    }
  }

  /**
   * Active state with the demo title and subtitle. Every demo outcome that ends without a reward
   * puts the button back here.
   */
  fun renderDemoButtonState() {
    updateButtonState(
      PremiumSubscribeButtonState.Active(
        title = resourceManager.getString(R.string.fork_premium_demo_get_title),
        subtitle = resourceManager.getString(R.string.fork_premium_demo_get_subtitle)
      )
    )
  }

  fun finishDemoAttemptWithError(message: String) {
    // Computed before isDemoSubmissionInProgress is cleared on the next line. It is true only when
    // the attempt was still running and no ad ever showed.
    val isDemoAdLoadError = isDemoSubmissionInProgress && !isDemoAdShown
    isDemoSubmissionInProgress = false
    renderDemoButtonState()
    // Three targets: a closed screen gets a bulletin on the current fragment, an ad that never
    // showed closes the demo flow with the error, and anything else shows a demo bulletin in this
    // view.
    if (isScreenClosed) {
      showOverCurrentScreen { it.showForkErrorBulletin(message) }
    } else if (isDemoAdLoadError) {
      viewState.closeDemoFlowWithAdError(message)
    } else {
      viewState.showDemoErrorBulletin(message)
    }
  }

  /**
   * Used when the reward arrives after the screen closed and the client is not activated. It shows
   * a bulletin on the current fragment and starts the launch activity's fireworks overlay, if
   * those exist.
   */
  fun showAuthPendingOverCurrentScreen() {
    showOverCurrentScreen {
      it.showForkPremiumBulletin(
        resourceManager.getString(R.string.fork_premium_demo_auth_pending_bulletin)
      )
    }
    LaunchActivity.instance?.fireworksOverlay?.start()
  }

  /**
   * Title rules: no tier gives the bot text, and a trial takes precedence over duration. After
   * that, 1 month shows the monthly price, 12 months the yearly price, and any other count the
   * full price with a plural month count; for example, 6 months gives the price plus the "Months"
   * plural for 6.
   */
  private fun renderButtonPlan() {
    // The local copy lets the mutable property be smart-cast to non-null.
    val selectedTier = selectedTier
    val title = if (selectedTier == null) {
      resourceManager.getString(R.string.fork_premium_subscribe_via_bot)
    } else {
      val trialDaysCount = selectedTier.trialDaysCount
      when {
        trialDaysCount > 0 -> {
          resourceManager.getString(
            R.string.fork_premium_trial_subscribe,
            LocaleController.formatPluralString("Days", trialDaysCount)
          )
        }

        selectedTier.months == 1 -> {
          LocaleController.formatString(
            R.string.SubscribeToPremium,
            selectedTier.formattedPricePerMonth
          )
        }

        selectedTier.months == 12 -> {
          LocaleController.formatString(R.string.SubscribeToPremiumPerYear, selectedTier.formattedPrice)
        }

        else -> resourceManager.getString(
          R.string.fork_premium_subscribe_per_period,
          selectedTier.formattedPrice,
          LocaleController.formatPluralString("Months", selectedTier.months)
        )
      }
    }

    updateButtonState(PremiumSubscribeButtonState.Active(title = title))
  }

  private fun renderScreenData() {
    val premiumDescription: String
    val premiumStatusText: SpannableString

    // Premium texts are chosen in this order: demo flow, welcome offer, active premium (validity
    // text), then the default buy text. The lite texts depend only on whether lite is owned.
    if (isDemoFlow) {
      premiumDescription = resourceManager.getString(R.string.fork_premium_demo_subtitle)
      premiumStatusText = getTermsText()
    } else if (welcomeOfferTier != null) {
      // The welcome description is filled with the offer discount and the trial length as a "Days"
      // plural.
      premiumDescription = resourceManager.getString(
        R.string.fork_premium_description_welcome_buy,
        welcomeOfferTier.discount,
        LocaleController.formatPluralString("Days", welcomeOfferTier.trialDaysCount)
      )
      premiumStatusText = getTermsText()
    } else if (ForkPremiumHelper.isPremium()) {
      premiumDescription = resourceManager.getString(R.string.fork_premium_description_premium)
      premiumStatusText = getPremiumStatusText()
    } else {
      premiumDescription = resourceManager.getString(R.string.fork_premium_description_buy)
      premiumStatusText = getTermsText()
    }

    val liteDescription: String
    val liteStatusText: SpannableString
    if (ForkPremiumHelper.isLitePremium()) {
      liteDescription = resourceManager.getString(R.string.fork_premium_description_lite_owned)
      liteStatusText = getLiteStatusText()
    } else {
      liteDescription = resourceManager.getString(R.string.fork_premium_description_buy_lite)
      liteStatusText = getLiteTermsText()
    }

    viewState.renderScreenData(premiumDescription, premiumStatusText, liteDescription, liteStatusText)
  }

  private fun getPremiumStatusText(): SpannableString {
    // The product id is used only to build the store management link for this subscription.
    return getActiveSubscriptionStatusText(
      validUntilStringResId = R.string.fork_premium_status_valid_until,
      productId = "ime_premium"
    )
  }

  private fun getLiteStatusText(): SpannableString {
    return getActiveSubscriptionStatusText(
      validUntilStringResId = R.string.fork_premium_status_lite_valid_until,
      productId = "ime_lite"
    )
  }
  private fun getActiveSubscriptionStatusText(
    validUntilStringResId: Int,
    productId: String
  ): SpannableString {
    val validityText = getValidityText(validUntilStringResId)
    // The management link is appended on a new line only for a subscription bought through the
    // store that is not gifted. Every other case shows the validity line alone.
    val displayText = if (!ForkPremiumHelper.isPremiumGifted &&
      ForkPremiumHelper.subscriptionPlatform == PurchaseProductPlatform.STORE
    ) {
      SpannableStringBuilder(validityText)
        .append("\n")
        .append(getManageSubscriptionText(productId))
    } else {
      validityText
    }

    // valueOf turns the builder back into a SpannableString and keeps the link span.
    return SpannableString.valueOf(displayText)
  }

  /**
   * Date reads ForkPremiumHelper.validUntil as epoch milliseconds, and the formatter shows only
   * the date part.
   */
  private fun getValidityText(stringResId: Int): SpannableString {
    return SpannableString(
      resourceManager.getString(
        stringResId,
        DateFormatter.format(
          DateFormatter.DateType.ONLY_DATE,
          Date(ForkPremiumHelper.validUntil)
        )
      )
    )
  }

  private fun getManageSubscriptionText(productId: String): SpannableString {
    val playStoreText = resourceManager.getString(R.string.fork_premium_play_store)
    val manageText = resourceManager.getString(R.string.fork_premium_status_manage, playStoreText)
    // The store name is located after formatting, so the link covers it wherever the translated
    // sentence places it.
    val playStoreIndex = manageText.indexOf(playStoreText)

    return SpannableString(manageText).apply {
      setSpan(
        URLSpanBrowser(
          AppConfiguration.Billing.getPlayStoreSubscriptionUrl(productId)
        ),
        playStoreIndex,
        playStoreIndex + playStoreText.length,
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
      )
    }
  }

  private fun getTermsText(): SpannableString {
    return buildTermsSpannable(R.string.fork_premium_status_terms)
  }

  private fun getLiteTermsText(): SpannableString {
    return buildTermsSpannable(R.string.fork_premium_status_terms_lite)
  }

  /**
   * Formats the template with the terms and privacy labels, then links each label, found by its
   * position in the result, to the configured terms-of-service or privacy policy URL. The regular
   * and lite variants differ only in the template.
   */
  private fun buildTermsSpannable(templateResId: Int): SpannableString {
    val termsText = resourceManager.getString(R.string.fork_premium_terms)
    val privacyText = resourceManager.getString(R.string.fork_premium_privacy)
    val statusText = resourceManager.getString(templateResId, termsText, privacyText)

    val termsIndex = statusText.indexOf(termsText)
    val privacyIndex = statusText.indexOf(privacyText)

    return SpannableString(statusText).apply {
      setSpan(
        URLSpanBrowser(appConfigPreferenceHelper.tosUrl),
        termsIndex,
        termsIndex + termsText.length,
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
      )
      setSpan(
        URLSpanBrowser(appConfigPreferenceHelper.privacyPolicyUrl),
        privacyIndex,
        privacyIndex + privacyText.length,
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
      )
    }
  }

  /**
   * Every button change goes through here, so buttonState always matches the last state rendered.
   */
  private fun updateButtonState(state: PremiumSubscribeButtonState) {
    viewState.renderButtonState(state)
    buttonState = state
  }

  /**
   * Four placeholder tiers are shown while plans load. Lite owners get none in the first list,
   * which is the lite list in renderPremiumPlans's argument order.
   */
  private fun renderLoadingPlaceholders() {
    val plans = buildLoadingPlaceholders()
    viewState.renderPremiumPlans(
      if (ForkPremiumHelper.isLitePremium()) emptyList() else plans,
      plans
    )
  }

  private fun buildLoadingPlaceholders(): List<PremiumPreviewFragment.SubscriptionTier> {
    return mutableListOf<PremiumPreviewFragment.SubscriptionTier>().addRepeatingItems(4) {
      // Each placeholder wraps an empty subscription option and is flagged as a loading
      // placeholder.
      PremiumPreviewFragment.SubscriptionTier(TLRPC.TL_premiumSubscriptionOption()).apply {
        isLoadingPlaceholder = true
      }
    }
  }

  private fun loadSubscriptions() {
    // A welcome offer skips all loading and shows only its own tier.
    val mappedWelcomeOffer = welcomeOfferTier
    if (mappedWelcomeOffer != null) {
      onTiersLoaded(listOf(mappedWelcomeOffer), emptyList())
      return
    }

    renderLoadingPlaceholders()

    val premiumLoad = billingManager.loadSubscriptions()
    val liteLoad = billingManager.loadLiteSubscriptions()
    // Only Google Play editions check owned subscriptions. Other editions emit an empty list, so
    // combineLatest still receives a value from every source.
    val purchasedLoad =
      if (isGooglePlayEdition()) {
        billingManager.checkPurchasedSubscriptions()
      } else {
        Observable.just(emptyList<String>())
      }

    // combineLatest emits once all three sources have emitted, and again whenever any of them
    // emits. The owned ids are stored as a side effect, and the two plan results pass on as a
    // pair.
    Observable
      .combineLatest(
        /* source1 = */ premiumLoad,
        /* source2 = */ liteLoad,
        /* source3 = */ purchasedLoad
      ) { premiumResult, liteResult, purchasedIds ->
        purchasedSubsProductIds = purchasedIds
        premiumResult to liteResult
      }
      .subscribeOn(schedulersProvider.io())
      .distinctUntilChanged()
      .observeOn(schedulersProvider.ui())
      .subscribe(
        { (premiumResult, liteResult) ->
          when (premiumResult) {
            is Result.Success -> {
              premiumPaymentPlans = premiumResult.data
              // A lite failure is tolerated and yields no lite plans; only a premium failure shows
              // an error.
              litePaymentPlans = if (liteResult is Result.Success) liteResult.data else emptyList()
              onTiersLoaded(
                premiumTiers = mapPlansToTiers(premiumPaymentPlans),
                liteTiers = mapPlansToTiers(litePaymentPlans)
              )
            }

            is Result.Error -> {
              // Even after the error, onTiersLoaded runs with empty lists, so the placeholders are
              // replaced and the button leaves Loading (the bot text, or Hidden for premium
              // owners).
              viewState.showErrorToast(premiumResult, resourceManager)
              onTiersLoaded(emptyList(), emptyList())
            }

            else -> Unit
          }
        },
        { throwable ->
          throwable.timberErr()
          // Errors from the stream are logged and shown as a bulletin.
          viewState?.showErrorBulletin(throwable.message.orEmpty())
        })
      .autoDispose()
  }

  /**
   * Steps in order: without a tier, go to the bot flow. A welcome offer buys its own plan directly
   * when bot payment exists, or otherwise asks for confirmation first. In every other case, the
   * tier's plan is looked up, refused if its store product is already owned, and bought.
   */
  fun onSubscribeClick(activity: Activity?) {
    val selectedTier = selectedTier ?: run {
      startSubscriptionBotFlow()
      return
    }

    if (welcomeOfferData != null) {
      AnalyticsManager.trackEvent(AnalyticsEvent.IntroOfferSubscribeClicked)
      if (ForkPremiumHelper.isBotPaymentAvailable()) {
        startBillingFlow(activity, welcomeOfferData.offerPlan)
      } else {
        viewState.showPurchaseOfferConfirmationDialog(welcomeOfferData.offerPlan)
      }
      return
    }

    AnalyticsManager.trackEvent(AnalyticsEvent.ClickBuyForkPremiumButton(selectedTier.months))
    // When no plan matches, the click ends quietly after the analytics event.
    val plan = findPlanForTier(selectedTier) ?: return

    // Only store subscriptions have a product id to check; bot products skip the ownership test.
    val productId = (plan.availableProduct as? BillingProduct.Store.Subscription)?.productId
    if (productId != null && purchasedSubsProductIds.contains(productId)) {
      showAlreadyOwnedError()
      return
    }

    startBillingFlow(activity, plan)
  }

  /**
   * Routes by product type: store subscriptions go to the billing flow, bot products to the bot
   * chat with this plan, and any other type does nothing.
   */
  fun startBillingFlow(activity: Activity?, plan: PremiumPaymentPlan) {
    when (val product = plan.availableProduct) {
      is BillingProduct.Store.Subscription -> startStoreBillingFlow(activity, product)
      is BillingProduct.Bot -> startSubscriptionBotFlow(plan)
      else -> Unit
    }
  }

  /**
   * Lite tiers are matched against lite plans and all others against premium plans. A match
   * compares the plan duration with the store_product value that mapPlansToTiers copied from it.
   */
  private fun findPlanForTier(tier: PremiumPreviewFragment.SubscriptionTier): PremiumPaymentPlan? {
    val plans = if (liteTiers.contains(tier)) litePaymentPlans else premiumPaymentPlans
    return plans.firstOrNull { it.duration == tier.subscriptionOption.store_product }
  }

  private fun startStoreBillingFlow(
    activity: Activity?,
    product: BillingProduct.Store.Subscription
  ) {
    if (StorageGateway.isLogsEnabled) {
      taggedTimber.timber.d(
        "${taggedTimber.tagPrefix} L2P | start billing flow | productId: ${product.productId}, basePlanId: ${product.basePlanId}"
      )
    }

    // Loading keeps onPlanSelected from redrawing during the purchase; every error path calls
    // renderButtonPlan to restore the button.
    updateButtonState(PremiumSubscribeButtonState.Loading)

    // Purchase data is resolved first, which may fetch the old lite token, and then the store flow
    // runs. The loading dialog receives the subscription's disposable.
    resolveSubscriptionPurchaseData(product)
      .flatMapObservable { purchaseData ->
        ForkPremiumHelper.startStoreBillingFlow(activity, purchaseData)
      }
      .observeOn(schedulersProvider.ui())
      .doOnSubscribe { viewState.showLoadingDialog(true, disposable = it) }
      .subscribe(
        { result ->
          when (result) {
            is PurchaseResult.Error -> {
              // Every store error is reported with its product id before the UI is restored.
              StorePurchaseReporter.report(
                flow = "subscription",
                productId = product.productId,
                error = result
              )
              viewState.showLoadingDialog(false)
              renderButtonPlan()
              // Already-owned errors get their own message. Network and undefined errors choose
              // their message by bot payment availability. Any other error type only restores the
              // button.
              when (result.type) {
                PurchaseErrorType.ALREADY_OWNED -> showAlreadyOwnedError()
                PurchaseErrorType.NETWORK_ERROR,
                PurchaseErrorType.UNDEFINED -> {
                  val errorResId = if (ForkPremiumHelper.isBotPaymentAvailable()) {
                    R.string.fork_premium_purchase_error_common
                  } else {
                    R.string.fork_premium_purchase_error_welcome_offer
                  }
                  showStorePurchaseError(errorResId)
                }
                else -> Unit
              }
            }
            is PurchaseResult.Success -> {
              viewState.showLoadingDialog(false)
              viewState.showPurchaseSuccessBulletin()
              AnalyticsManager.trackEvent(AnalyticsEvent.ForkPremiumPurchased(source))
            }
          }
        },
        {
          // Unexpected errors close the dialog, restore the button and show the message as a
          // bulletin.
          it.timberErr()
          viewState.showLoadingDialog(false)
          renderButtonPlan()
          viewState?.showErrorBulletin(it.message.orEmpty())
        }
      )
      .autoDispose()
  }

  /**
   * Resolves purchase data for the subscription being purchased. A Lite subscriber gets the old
   * subscription purchase token attached for the Lite to Premium upgrade; anyone else gets a
   * plain purchase.
   */
  private fun resolveSubscriptionPurchaseData(
    product: BillingProduct.Store.Subscription
  ): Single<PurchaseData.Subscription> {
    if (StorageGateway.isLogsEnabled) {
      taggedTimber.timber.d(
        "${taggedTimber.tagPrefix} L2P | resolve purchase data | isLitePremium: ${ForkPremiumHelper.isLitePremium()}, tier: ${ForkPremiumHelper.tier}, new productId: ${product.productId}, basePlanId: ${product.basePlanId}"
      )
    }

    if (!ForkPremiumHelper.isLitePremium()) {
      return Single.just(PurchaseData.Subscription(product))
    }

    return billingManager.getOldSubscriptionPurchaseToken(product.productId)
      .map { token ->
        val existingToken = token.takeIf { it.isNotEmpty() }
        if (StorageGateway.isLogsEnabled) {
          taggedTimber.timber.d(
            "${taggedTimber.tagPrefix} L2P | resolve purchase data | old token resolved: ${existingToken != null}, tail: ${existingToken?.takeLast(8)}"
          )
        }
        // A store subscription upgrade without the old token is reported.
        if (existingToken == null &&
          ForkPremiumHelper.subscriptionPlatform == PurchaseProductPlatform.STORE
        ) {
          // The missing token is only reported to Sentry; the purchase still continues without it.
          SentryHelper.captureIssue(
            type = "lite_upgrade_old_token_missing",
            message = "Lite to Premium upgrade launched without the old store subscription",
            tags = mapOf("product_id" to product.productId)
          )
        }
        PurchaseData.Subscription(product, existingToken)
      }
  }

  private fun mapPlansToTiers(
    plans: List<PremiumPaymentPlan>
  ): List<PremiumPreviewFragment.SubscriptionTier> {
    // Plans are ordered from the most months to the fewest, and plans without an available product
    // are dropped. Each remaining plan becomes an option carrying price in micros, currency,
    // months, its duration as store_product (read back by findPlanForTier), and the offer token as
    // transaction.
    val tiers = plans
      .sortedByDescending { it.monthsCount }
      .mapNotNull {
        val product = it.availableProduct ?: return@mapNotNull null

        val subscriptionOption = TLRPC.TL_premiumSubscriptionOption().apply {
          amount = product.priceMicro
          currency = product.currency
          months = it.monthsCount
          store_product = it.duration
          transaction = it.storeProduct?.offerToken
        }

        PremiumPreviewFragment.SubscriptionTier(subscriptionOption).apply {
          setGooglePlayProductDetails(it.storeProduct?.productDetails)
        }
      }
      .toMutableList()

    // Every tier gets the highest pricePerYear among the tiers as its regular yearly price. For
    // example, values of 60 and 40 give every tier 60; an empty list gives 0 through orZero.
    val pricePerYearRegularHighestPrice = tiers.maxOfOrNull { it.pricePerYear }.orZero()

    tiers.forEach {
      it.setPricePerYearRegular(pricePerYearRegularHighestPrice)
    }
    return tiers
  }

  private fun onTiersLoaded(
    premiumTiers: List<PremiumPreviewFragment.SubscriptionTier>,
    liteTiers: List<PremiumPreviewFragment.SubscriptionTier>
  ) {
    // Premium owners see no plans, have no selection, and get a hidden button.
    if (ForkPremiumHelper.isPremium()) {
      this.liteTiers = emptyList()
      selectedTier = null
      viewState.renderPremiumPlans(emptyList(), emptyList())
      updateButtonState(PremiumSubscribeButtonState.Hidden)
      return
    }
    // Lite owners are offered only premium tiers.
    this.liteTiers = if (ForkPremiumHelper.isLitePremium()) emptyList() else liteTiers
    // The default is the first premium tier, which after the sort in mapPlansToTiers is the
    // longest plan; if there is none, the first lite tier.
    selectedTier = premiumTiers.firstOrNull() ?: this.liteTiers.firstOrNull()
    // Lite tiers go first, premium tiers second, matching renderLoadingPlaceholders.
    viewState.renderPremiumPlans(this.liteTiers, premiumTiers)

    renderButtonPlan()
  }

  /**
   * The message suggests the bot only when bot payment is available.
   */
  private fun showAlreadyOwnedError() {
    showStorePurchaseError(
      if (ForkPremiumHelper.isBotPaymentAvailable()) {
        R.string.fork_premium_purchase_error_already_owned_try_via_bot
      } else {
        R.string.fork_premium_purchase_error_already_owned
      }
    )
  }

  /**
   * The bulletin is told whether a bot fallback exists and which tier is selected.
   */
  private fun showStorePurchaseError(messageResId: Int) {
    viewState.showPurchaseErrorBulletin(
      errorText = resourceManager.getString(messageResId),
      hasBotFallback = ForkPremiumHelper.isBotPaymentAvailable(),
      tier = selectedTier
    )
  }

  /**
   * Builds the offer tier the same way mapPlansToTiers builds one. It differs by taking the
   * regular yearly price from the offer data and by copying the trial days, which renderButtonPlan
   * and renderScreenData then show.
   */
  private fun mapWelcomeSubscriptionTier(): PremiumPreviewFragment.SubscriptionTier? {
    return welcomeOfferData?.let {
      val product = it.offerPlan.availableProduct ?: return@let null
      TLRPC.TL_premiumSubscriptionOption().apply {
        amount = product.priceMicro
        currency = product.currency
        months = it.offerPlan.monthsCount
        store_product = it.offerPlan.duration
        transaction = it.offerPlan.storeProduct?.offerToken
      }.let { option ->
        PremiumPreviewFragment.SubscriptionTier(option).apply {
          setPricePerYearRegular(it.defaultYearlyPriceMicro)
          setGooglePlayProductDetails(it.offerPlan.storeProduct?.productDetails)
          trialDaysCount = it.offerPlan.trialDaysCount
        }
      }
    }
  }

  /**
   * Premium owners just leave. Everyone else is asked to confirm, and the dialog gets the offer's
   * trial days, which are null without an offer.
   */
  fun onCloseOfferClick() {
    if (ForkPremiumHelper.isPremium()) {
      viewState.finishScreen()
    } else {
      AnalyticsManager.trackEvent(AnalyticsEvent.IntroOfferWantClose)
      viewState.showCloseOfferConfirmationDialog(welcomeOfferData?.offerPlan?.trialDaysCount)
    }
  }

  fun onDemoSkipClick() {
    viewState.closeDemoFlow(withSuccess = false)
  }

  /**
   * Repeat taps during an attempt are ignored, and premium owners leave the demo. Otherwise the
   * attempt flags are reset, the button shows Loading, and a rewarded ad is requested. Each
   * callback moves to the main thread before it touches state.
   */
  fun onGetDemoPremiumClick() {
    if (isDemoSubmissionInProgress) {
      return
    }

    if (ForkPremiumHelper.isPremium()) {
      viewState.closeDemoFlow(withSuccess = false)
      return
    }

    isDemoSubmissionInProgress = true
    isDemoAdShown = false
    updateButtonState(PremiumSubscribeButtonState.Loading)
    // The demo is tracked as a buy click with 0 months.
    AnalyticsManager.trackEvent(AnalyticsEvent.ClickBuyForkPremiumButton(0))

    val onFail = Callbacks.Callback1 { message: String ->
      ensureOnMainThread {
        // A blank message is replaced by the generic ad load error text.
        val normalizedMessage = message.ifBlank { null }
        finishDemoAttemptWithError(
          message = normalizedMessage
            ?: resourceManager.getString(R.string.fork_premium_demo_ad_load_error)
        )
      }
    }

    val onShowLoading = Callbacks.Callback { ensureOnMainThread { viewState.showDemoAdLoadingSpinner() } }
    val onHideLoading = Callbacks.Callback { ensureOnMainThread { viewState.hideDemoAdLoadingSpinner() } }
    // No fill, dismissal without reward, a show error and cancellation all end the attempt the
    // same way: clear the flag and restore the demo button.
    val onNoFill = Callbacks.Callback {
      ensureOnMainThread {
        isDemoSubmissionInProgress = false
        renderDemoButtonState()
      }
    }
    // A reward ends the attempt. On a closed screen it shows the auth-pending bulletin only if the
    // client is not activated; an open screen closes the demo flow with success. In both cases a
    // claim after auth is requested.
    val onReward = Callbacks.Callback {
      ensureOnMainThread {
        isDemoSubmissionInProgress = false
        if (isScreenClosed) {
          if (!userConfig().isClientActivated) {
            showAuthPendingOverCurrentScreen()
          }
        } else {
          viewState.closeDemoFlow(withSuccess = true)
        }
        PremiumDemoRewardHelper.requestClaimAfterAuth()
      }
    }
    // The Boolean argument is not used; any display marks the ad as shown.
    val onAdDisplayed = Callbacks.Callback1<Boolean> { ensureOnMainThread { isDemoAdShown = true } }
    val onAdDismissedFullScreenContent =
      Callbacks.Callback {
        ensureOnMainThread {
          isDemoSubmissionInProgress = false
          renderDemoButtonState()
        }
      }
    val onShowError = Callbacks.Callback1<String> {
      ensureOnMainThread {
        isDemoSubmissionInProgress = false
        renderDemoButtonState()
      }
    }
    val onCancelled = Callbacks.Callback {
      ensureOnMainThread {
        isDemoSubmissionInProgress = false
        renderDemoButtonState()
      }
    }

    // Load failures reach onFail, the flow's error callback.
    val loadingCallbacks = AdsLoadingCallbacks(
      showLoading = onShowLoading,
      hideLoading = onHideLoading,
      onNoAdsAvailable = onNoFill,
      onAdTrackedAndResumed = onReward,
      onShowFailed = Callbacks.Callback { onShowError.invoke("") },
      onDismissedWithoutReward = onAdDismissedFullScreenContent,
      onAdShowing = onAdDisplayed,
      onCancel = onCancelled
    )

    val adPlacement = AdPlacement.INTRO_DEMO_PREMIUM
    // The offer is counted as accepted before either path below runs.
    AdsRewardHelper.trackRewardedOfferAccepted(adPlacement)
    // When ads are stopped and the SDK still needs initialising, it waits up to 5 seconds for
    // remote config. The SDK is then started with these callbacks only if the attempt is still
    // running. Otherwise the rewarded flow starts at once.
    if (AdsManager.isStopped && AdsRewardHelper.isAdsSDKNeedInitialize()) {
      isAwaitingAdsConfig = true
      RemoteAppConfigManager.awaitConfig(timeoutMs = 5_000L, onReady = Callbacks.Callback1 {
        isAwaitingAdsConfig = false
        if (isDemoSubmissionInProgress) {
          AdsRewardHelper.wantInitAdSdk(
            placement = AdPlacement.INTRO_DEMO_PREMIUM,
            errorCallback = onFail,
            loadingCallbacks = loadingCallbacks
          )
        }
      })
      return
    }

    AdsRewardHelper.startShowingRewardedFlow(
      adPlacement,
      false,
      onFail,
      loadingCallbacks = loadingCallbacks
    )
  }

  /**
   * The observer added here is removed in onDestroy. Demo mode records that the intro demo was
   * shown, closes at once for premium owners, and otherwise shows no plans and the demo button.
   * Regular mode hides the button for premium owners or starts loading plans.
   */
  override fun onFirstViewAttach() {
    getNotificationCenter().addObserver(
      this,
      NotificationCenter.forkPremiumActivated
    )

    if (isDemoFlow) {
      premiumPreferenceHelper.setIntroDemoShown(true)
      if (ForkPremiumHelper.isPremium()) {
        viewState.closeDemoFlow(withSuccess = false)
        return
      }

      viewState.renderPremiumPlans(emptyList(), emptyList())
      renderScreenData()
      renderDemoButtonState()
      AdsRewardHelper.trackRewardedOfferShown(AdPlacement.INTRO_DEMO_PREMIUM)
      return
    }

    renderScreenData()

    if (ForkPremiumHelper.isPremium()) {
      updateButtonState(PremiumSubscribeButtonState.Hidden)
    } else {
      updateButtonState(PremiumSubscribeButtonState.Loading)
      loadSubscriptions()
    }
  }

  /**
   * On premium activation, a demo closes. Otherwise the stored plans are remapped so onTiersLoaded
   * can hide them if isPremium now reports true, and the texts are redrawn. The work runs inline
   * on the main thread or is posted to it.
   */
  override fun didReceivedNotification(id: Int, account: Int, vararg args: Any?) {
    if (id != NotificationCenter.forkPremiumActivated) {
      return
    }

    if (Looper.getMainLooper() == Looper.myLooper()) {
      if (isDemoFlow) {
        viewState.closeDemoFlow(withSuccess = false)
        return
      }

      onTiersLoaded(mapPlansToTiers(premiumPaymentPlans), mapPlansToTiers(litePaymentPlans))
      renderScreenData()
      return
    }

    runOnUI {
      if (isDemoFlow) {
        viewState.closeDemoFlow(withSuccess = false)
        return@runOnUI
      }

      onTiersLoaded(mapPlansToTiers(premiumPaymentPlans), mapPlansToTiers(litePaymentPlans))
      renderScreenData()
    }
  }

  /** Runs [action] right away on the main thread, otherwise posts it there. */
  private inline fun ensureOnMainThread(crossinline action: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      action()
    } else {
      runOnUI { action() }
    }
  }

  /**
   * Waits 250 ms, then shows on the last fragment, if there is one; used when this screen may
   * already be gone.
   */
  private fun showOverCurrentScreen(showOn: (BaseFragment) -> Unit) {
    runOnUI(delayMillis = 250L) {
      LaunchActivity.getSafeLastFragment()?.let(showOn)
    }
  }

  override fun onDestroy() {
    // Set first so that demo callbacks arriving afterwards go through showOverCurrentScreen.
    isScreenClosed = true
    getNotificationCenter().removeObserver(this, NotificationCenter.forkPremiumActivated)

    // The toast appears only while a demo attempt is still waiting for ads config. That wait
    // outlives the screen and can still start the ad SDK, because isDemoSubmissionInProgress stays
    // true.
    if (isDemoSubmissionInProgress && isAwaitingAdsConfig) {
      showLooperToast(
        text = resourceManager.getString(R.string.rewarded_ad_keeps_loading_in_background),
        isLong = false
      )
    }
  }

  private fun getNotificationCenter(): NotificationCenter {
    return telegramControllersGateway.getNotificationCenter()
  }
}
