/*
 * Tracks the current account's premium subscription tier and hands it to UI code through static
 * accessors backed by injected preference helpers. onCreate migrates a legacy flag, loads two
 * remote-config strings into preferences and starts a five-minute polling loop for the account's
 * own subscription status. On Google Play builds it also recovers unacknowledged subscription
 * purchases. onDestroy tears this work down, and onUserChanged runs onDestroy and then onCreate.
 * Every successful own-status result goes through onPremiumStatusUpdated, which stores the tier
 * and its metadata, clears per-user caches, emits to a BehaviorSubject and posts notifications on
 * the UI thread.
 */
package com.dalsaLix.utils.helper

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.dalsaLix.billing.data.manager.PremiumBillingManager
import com.dalsaLix.billing.domain.interactor.PremiumInteractor
import com.dalsaLix.billing.domain.model.PurchaseData
import com.dalsaLix.billing.domain.model.PurchaseResult
import com.dalsaLix.billing.domain.model.premium.PurchaseProductPlatform
import com.dalsaLix.billing.domain.model.premium.SubscriptionStatus
import com.dalsaLix.domain.styled_profiles.StyledProfilesHelper
import com.dalsaLix.fork.enums.ForkPremiumFeatureData
import com.dalsaLix.fork.extensions.isGooglePlayEdition
import com.dalsaLix.fork.extensions.messagesController
import com.dalsaLix.fork.extensions.runOnBackground
import com.dalsaLix.fork.extensions.runOnUI
import com.dalsaLix.fork.extensions.userConfig
import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.fork.utils.UserUtils
import com.dalsaLix.gateway.TelegramControllersGateway
import com.dalsaLix.manager.premium.StorePurchaseReporter
import com.dalsaLix.model.premium.ForkPremiumThemeType
import com.dalsaLix.storage.common.AppConfiguration
import com.dalsaLix.storage.data.di.module.getScopedForkPremiumPreferenceHelper
import com.dalsaLix.storage.data.locale.prefs.migration.PreferencesMigrationManager
import com.dalsaLix.storage.data.utils.extentions.autoDispose
import com.dalsaLix.storage.data.utils.extentions.orZero
import com.dalsaLix.storage.domain.interactor.firebase.RemoteConfigInteractor
import com.dalsaLix.storage.domain.manager.auth.AuthManager
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.premium.PremiumStatusTier
import com.dalsaLix.storage.domain.storage.AppConfigPreferenceHelper
import com.dalsaLix.storage.domain.storage.ForkPremiumPreferenceHelper
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.telemetry.TelemetryHelper
import com.dalsaLix.utils.debug.SentryHelper
import com.dalsaLix.utils.extentions.common.isNetworkIssue
import com.dalsaLix.utils.extentions.common.parseISODate
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.subjects.BehaviorSubject
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.ApplicationLoader
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.UserConfig
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.Components.Premium.PremiumFeatureBottomSheet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Dependencies use Koin's lazy inject, so each one is resolved the first time a member that needs
 * it runs, not when the object is loaded.
 */
object ForkPremiumHelper : KoinComponent {

    private val appConfigPreference by inject<AppConfigPreferenceHelper>()
    private val appPreference by inject<PreferenceHelper>()
    private val authManager by inject<AuthManager>()
    private val billingManager by inject<PremiumBillingManager>()
    private val premiumPreference by inject<ForkPremiumPreferenceHelper>()
    private val premiumInteractor by inject<PremiumInteractor>()
    private val remoteConfigInteractor by inject<RemoteConfigInteractor>()
    private val schedulersProvider by inject<SchedulersProvider>()
    private val telegramControllersGateway by inject<TelegramControllersGateway>()

    @JvmStatic
    val isIntroDemoShown: Boolean
        get() = premiumPreference.isIntroDemoShown

    @JvmStatic
    val isIntroAdEnabled: Boolean
        get() = appConfigPreference.isIntroAdEnabled

    @JvmStatic
    val isTgBannerRedirectEnabled: Boolean
        get() = appConfigPreference.isTgBannerRedirectEnabled

    @JvmStatic
    var isForkPremiumDisplaying: Boolean = true

    /**
     * Set only inside onPremiumStatusUpdated; onDestroy and onUserChanged leave it as it is.
     */
    @JvmStatic
    var isPremiumRemoteUpdated: Boolean = false
        private set

    internal val taggedTimber = TaggedTimber(value = "Premium Helper")

    /**
     * Holds the remote-config and purchase-recovery subscriptions; onDestroy calls clear() rather
     * than dispose(), so the composite can take new subscriptions when onCreate runs again.
     */
    private val rxSubscriptions = CompositeDisposable()
    /**
     * Replays the latest own-account isPremium flag to new subscribers, and holds no value until
     * the first status update arrives.
     */
    private val remotePremiumStatusSubject = BehaviorSubject.create<Boolean>()
    /**
     * Memoises isUserPremium answers per user id; cleared whenever the current account's tier is
     * rewritten, so stale answers last at most until the next own status update.
     */
    private val premiumStatusCache = ConcurrentHashMap<Long, Boolean>()

    /**
     * Set when a billing flow errors or a status fetch after a purchase does not succeed; only a
     * successful fetch in checkPremiumStatusIfForce clears it again.
     */
    @JvmStatic
    var shouldForceCheckPremiumStatus = false
    /**
     * Fresh answers for other signed-in accounts, true only for the PREMIUM tier;
     * isAnyAccountPremium reads it before the scoped preference, and each own status update
     * removes the current account's entry.
     */
    internal val otherAccountsPremium = ConcurrentHashMap<Long, Boolean>()

    /**
     * These start out already disposed, so the dispose() call made before each reassignment is
     * harmless on first use.
     */
    private var premiumStatusDisposable: Disposable = Disposables.disposed()
    private var premiumStatusForceDisposable: Disposable = Disposables.disposed()

    private var otherAccountsPremiumDisposable: Disposable = Disposables.disposed()

    val subscriptionPlatform: PurchaseProductPlatform
        get() = PurchaseProductPlatform.map(premiumPreference.subscriptionPlatform)

    val voiceToTextLimitMinutes: Long
        get() = appConfigPreference.voiceToTextLimitMinutes

    val isBotPaymentRestricted: Boolean
        get() {
            // The remote value is a comma-separated id string; a null or empty value falls back to
            // the bundled list, and entries that do not parse become null and match no id.
            // Example: "12,abc" gives [12, null], which is restricted only if 12 is an active user
            // id.
            val restrictedUserIds = premiumPreference.botPurchaseRestrictedUserIds
                ?.takeIf { it.isNotEmpty() }
                ?.split(",")
                ?.map { it.toLongOrNull() }
                ?: AppConfiguration.Bots.Premium.restrictedUserIds
            return restrictedUserIds
                .intersect(UserUtils.getActiveUserIds().toSet())
                .isNotEmpty()
        }

    /**
     * Bot payments are always available outside Google Play builds; on Google Play builds they are
     * available only when no active account is on the restricted list.
     */
    @JvmStatic
    fun isBotPaymentAvailable(): Boolean = !isGooglePlayEdition() || !isBotPaymentRestricted

    @JvmStatic
    val actualThemeType: ForkPremiumThemeType
        get() = appPreference.forcePremiumThemeName
            .ifEmpty { null }
            .let { themeName -> ForkPremiumThemeType.entries.firstOrNull { it.name == themeName } }
            ?: ForkPremiumThemeType.actual

    @JvmStatic
    val supportChatUsername: String?
        get() {
            return when {
                // Premium users get the username loaded from remote config; everyone else gets the
                // fixed fallback username.
                isPremium() -> premiumPreference.premiumSupportChatUsername
                else -> "examplesupport"
            }
        }

    @JvmStatic
    fun onCreate() {
        val context = ApplicationLoader.applicationContext
        // Runs before any premium preference is read, so the loaders and polling below see the
        // migrated values.
        PreferencesMigrationManager.ForkPremium.migrateLegacyPremiumFlag(context)

        taggedTimber.d(message = "create")

        loadPremiumSupportChatUsername()
        loadBotPurchaseRestrictedUserIds()
        // Does nothing when no account is authorized, so onCreate can run safely before login.
        startCheckingPremiumStatus()
        if (isGooglePlayEdition()) {
            // A recovered purchase that verifies successfully restarts polling, so the new tier
            // shows up without waiting for the next five-minute tick.
            checkUnacknowledgedPurchasesSubscriptions()
        }
    }

    @JvmStatic
    fun onDestroy() {
        taggedTimber.d("destroy")

        // Disposing the three single-slot subscriptions stops polling, any forced check and any
        // in-flight refresh of other accounts.
        premiumStatusDisposable.dispose()
        premiumStatusForceDisposable.dispose()
        otherAccountsPremiumDisposable.dispose()

        rxSubscriptions.clear()
    }

    internal fun onPremiumStatusUpdated(status: SubscriptionStatus) {
        isPremiumRemoteUpdated = true

        if (TelemetryHelper.isEnabled()) {
            FirebaseCrashlytics.getInstance().setCustomKey(
                "premiumTier",
                status.tier.name.lowercase()
            )
        }
        val newTier = status.tier
        // Must be read before setPremiumTier below, because tier reads the same preference that
        // call overwrites.
        val oldTier = tier
        val tierChanged = oldTier != newTier
        // Example: NONE to LITE or LITE to PREMIUM counts as activated, PREMIUM to NONE counts as
        // deactivated, and an unchanged tier triggers neither and posts only forkPremiumChecked.
        val activated = tierChanged && newTier != PremiumStatusTier.NONE
        val deactivated = tierChanged && newTier == PremiumStatusTier.NONE

        taggedTimber.d("premium status updated | oldTier: $oldTier, newTier: $newTier")

        premiumPreference.setPremiumTier(newTier)
        // Clearing both caches makes isUserPremium and isAnyAccountPremium read the current
        // account's freshly written preference instead of an answer derived from the old tier.
        premiumStatusCache.clear()
        otherAccountsPremium.remove(userConfig().clientUserId)
        // Emitted after the tier is stored, so subscribers get the updated flag.
        remotePremiumStatusSubject.onNext(premiumPreference.isPremium)

        // A null isGift counts as gifted; only an explicit false is stored as not gifted.
        premiumPreference.setPremiumGifted(status.isGift != false)
        // A missing untilDate is stored as zero through orZero.
        premiumPreference.setValidUntil(status.untilDate?.parseISODate().orZero())
        premiumPreference.setSubscriptionPlatform(status.platform.code)
        AnalyticsHelper.onPremiumTierUpdated(newTier)

        when {
            activated -> {
                taggedTimber.d("premium activated")
                ForkPremiumHelper.postNotification(NotificationCenter.forkPremiumActivated)
                runOnUI { StyledProfilesHelper.refreshCurrentUserProfileMark() }
                messagesController().resetLastGetSyncStateRequestTime()
            }

            deactivated -> {
                taggedTimber.d(message = "premium deactivated")
                ForkPremiumHelper.postNotification(NotificationCenter.forkPremiumDeactivated)
                runOnUI { StyledProfilesHelper.refreshCurrentUserProfileMark() }
                // Resetting stories settings after losing premium runs on a background thread.
                runOnBackground {
                    telegramControllersGateway.getForkController().storiesManager.resetSettings()
                }
            }
        }

        // Posted after any activation or deactivation notification, so listeners react with the
        // new tier already stored.
        ForkPremiumHelper.postNotification(NotificationCenter.forkPremiumChecked)
    }

    internal fun postNotification(id: Int) {
        // Callers run on Rx io or computation threads, so posting is moved to the UI thread.
        AndroidUtilities.runOnUIThread { telegramControllersGateway.getNotificationCenter().postNotificationName(id) }
    }

    @JvmStatic
    fun onUserChanged() {
        // Order matters: the old account's subscriptions are disposed first, then onCreate
        // re-reads preferences and starts polling for the new clientUserId.
        onDestroy()
        taggedTimber.d("user changed")
        onCreate()
    }

    @JvmStatic
    fun startCheckingPremiumStatus() {
        taggedTimber.d("start checking premium status | start")
        if (!authManager.isAuthorized()) {
            taggedTimber.d(message = "start checking premium status | auth not found, skip")
            return
        }

        // Polls at once and then every five minutes; each tick also starts a refresh of other
        // accounts' tiers before requesting its own status. On any error, retryWhen waits one
        // minute and resubscribes, which restarts the interval at tick zero, so a request fires
        // again right after the delay. Non-success results only post forkPremiumChecked.
        premiumStatusDisposable.dispose()
        premiumStatusDisposable =
            Observable.interval(0L, 5L, TimeUnit.MINUTES, schedulersProvider.computation())
                .flatMap {
                    taggedTimber.d(message = "Sending own status request for user | userId: ${userConfig().clientUserId}")
                    ForkPremiumHelper.refreshOtherAccountsPremium()
                    premiumInteractor.getOwnSubscriptionStatus()
                }
                .subscribeOn(schedulersProvider.io())
                .retryWhen { errors ->
                    errors.flatMap {
                        Observable.timer(
                            1L,
                            TimeUnit.MINUTES,
                            schedulersProvider.computation()
                        )
                    }
                }
                .subscribe(
                    { result ->
                        when (result) {
                            is Result.Success -> onPremiumStatusUpdated(result.data)
                            else -> ForkPremiumHelper.postNotification(NotificationCenter.forkPremiumChecked)
                        }
                    },
                    { error ->
                        error.timberErr()
                        ForkPremiumHelper.postNotification(NotificationCenter.forkPremiumChecked)
                    },
                )
    }

    fun startStoreBillingFlow(activity: Activity?, purchaseData: PurchaseData): Observable<PurchaseResult> {
        // defer makes the logging and the billing launch happen on each subscription, on the io
        // scheduler. Subscription purchases are followed by a status refresh, and any error in the
        // flow sets shouldForceCheckPremiumStatus.
        return Observable.defer {
            taggedTimber.d(message = "billing started for $purchaseData")

            billingManager.launchBillingFlow(activity, purchaseData)
                .flatMap { purchaseResult ->
                    taggedTimber.d(message = "next purchase result is $purchaseResult")

                    when (purchaseData) {
                        is PurchaseData.Subscription -> mapPurchaseResult(purchaseResult)
                        else -> Observable.just(purchaseResult)
                    }
                }.doOnError { shouldForceCheckPremiumStatus = true }
        }.subscribeOn(schedulersProvider.io())
    }

    /**
     * On a successful subscription purchase, skips loading emissions of the status fetch, then
     * applies a successful status or sets the forced-check flag, and re-emits the original
     * purchase result unchanged; other purchase results pass straight through.
     */
    private fun mapPurchaseResult(result: PurchaseResult): Observable<PurchaseResult> {
        return when {
            result is PurchaseResult.Success -> {
                taggedTimber.d(message = "mapping success purchase result for subscription")
                premiumInteractor.getOwnSubscriptionStatus()
                    .skipWhile { it.isLoading() }
                    .flatMap { statusResult ->
                        if (statusResult is Result.Success) {
                            onPremiumStatusUpdated(statusResult.data)
                        } else {
                            shouldForceCheckPremiumStatus = true
                        }
                        Observable.just(result)
                    }
            }

            else -> Observable.just(result)
        }
    }

    @JvmStatic
    fun isAnyAccountPremium(): Boolean {
        // Checks every account slot; for activated slots it prefers the refreshed
        // otherAccountsPremium answer and falls back to that account's scoped preference,
        // returning true at the first premium account.
        for (i in 0 until UserConfig.MAX_ACCOUNT_COUNT) {
            taggedTimber.d(message = "any account premium check | index = $i")
            val userConfig = UserConfig.getInstance(i)
            val isPremium = if (userConfig.isClientActivated) {
                val userId = userConfig.clientUserId
                taggedTimber.d(message = "any account premium check | userId = $userId")
                val isUserPremium = otherAccountsPremium.getOrElse(userId) {
                    getScopedForkPremiumPreferenceHelper(userId).isPremium
                }
                taggedTimber.d(message = "any account premium check | isPremium = $isUserPremium")
                isUserPremium
            } else {
                false
            }
            if (isPremium) {
                return true
            }
        }
        return false
    }

    @JvmStatic
    fun isPremium(): Boolean = premiumPreference.isPremium

    fun isUserPremium(userId: Long): Boolean {
        // Only the PREMIUM tier counts here, unlike hasAnySubscription; the first answer per user
        // is cached until the next own status update or setDebugTier.
        return premiumStatusCache.getOrPut(userId) {
            getScopedForkPremiumPreferenceHelper(userId).premiumTier == PremiumStatusTier.PREMIUM
        }
    }

    @JvmStatic
    val tier: PremiumStatusTier
        get() = premiumPreference.premiumTier

    @JvmStatic
    fun isLitePremium(): Boolean = premiumPreference.premiumTier == PremiumStatusTier.LITE

    @JvmStatic
    val isPremiumLiteEnabled: Boolean
        get() = premiumPreference.isPremiumLiteEnabled

    @JvmStatic
    fun hasAnySubscription(): Boolean = premiumPreference.premiumTier != PremiumStatusTier.NONE

    @JvmStatic
    val validUntil: Long
        get() = premiumPreference.validUntil

    val isPremiumGifted: Boolean
        get() = premiumPreference.isPremiumGifted

    @JvmStatic
    fun checkPremiumStatusIfForce(): Boolean {
        // Returns true when a forced check was started, not when it succeeded; the flag stays set
        // if the fetch fails, so the next call tries again. Any earlier forced fetch is disposed
        // first.
        if (shouldForceCheckPremiumStatus) {
            premiumStatusForceDisposable.dispose()
            premiumStatusForceDisposable = premiumInteractor.getOwnSubscriptionStatus()
                .skipWhile { it.isLoading() }
                .subscribeOn(schedulersProvider.io())
                .subscribe(
                    { result ->
                        when (result) {
                            is Result.Success -> {
                                onPremiumStatusUpdated(result.data)
                                shouldForceCheckPremiumStatus = false
                            }

                            else -> ForkPremiumHelper.postNotification(NotificationCenter.forkPremiumChecked)
                        }
                    },
                    { error ->
                        error.timberErr()
                        ForkPremiumHelper.postNotification(NotificationCenter.forkPremiumChecked)
                    },
                )
            return true
        }
        return false
    }

    private fun checkUnacknowledgedPurchasesSubscriptions() {
        // Each unacknowledged subscription is verified through sendPurchase, and verification
        // failures go to StorePurchaseReporter; a successful result restarts polling on the UI
        // scheduler.
        billingManager.checkUnacknowledgedPurchases(
            BillingClient.ProductType.SUBS,
            verificationObservableCreator = { sku, token -> premiumInteractor.sendPurchase(token, sku) },
            onVerificationFailed = { sku, error ->
                StorePurchaseReporter.reportRecoveryFailure("subscription", sku, error)
            },
        )
            .observeOn(schedulersProvider.ui())
            .subscribe(
                { result ->
                    when (result) {
                        is Result.Success -> startCheckingPremiumStatus()
                        else -> {}
                    }
                },
                { error ->
                    error.timberErr()
                },
            )
            .autoDispose(rxSubscriptions)
    }

    private fun refreshOtherAccountsPremium() {
        // Re-checks only other active accounts, without duplicates, whose stored preference says
        // premium. Results land in otherAccountsPremium, and errors that are not network issues
        // are also sent to Sentry. Disposing the previous batch cancels requests left over from
        // the last polling tick.
        val myAccountId = userConfig().clientUserId
        val otherAccountIds = UserUtils.getActiveUserIds()
            .distinct()
            .filter { it != myAccountId && getScopedForkPremiumPreferenceHelper(it).isPremium }

        otherAccountsPremiumDisposable.dispose()
        otherAccountsPremiumDisposable = Observable.fromIterable(otherAccountIds)
            .flatMap { userId ->
                premiumInteractor.getUserSubscriptionTier(userId).map { result -> userId to result }
            }
            .subscribe(
                { (userId, result) ->
                    when (result) {
                        is Result.Success -> {
                            taggedTimber.d(message = "other account premium refreshed | userId = $userId, tier = ${result.data}")
                            otherAccountsPremium[userId] = result.data == PremiumStatusTier.PREMIUM
                        }

                        is Result.Error -> {
                            taggedTimber.w(message = "other account premium refresh failed | userId = $userId, status = ${result.error.status}")
                            if (!result.error.isNetworkIssue()) {
                                SentryHelper.captureIssue(
                                    type = "other_account_premium_refresh_failed",
                                    message = "Premium of another logged-in account was not refreshed",
                                    tags = mapOf("error_status" to result.error.status.toString()),
                                    throwable = result.error.originThrowable,
                                )
                            }
                        }

                        else -> Unit
                    }
                },
                { error ->
                    error.timberErr()
                },
            )
    }

    private fun loadBotPurchaseRestrictedUserIds() {
        // Stores the raw string, including an empty one; isBotPaymentRestricted parses it and
        // falls back to the bundled list when it is empty.
        remoteConfigInteractor.getString("android_bot_purchase_restricted_user_ids")
            .subscribe(
                { result ->
                    when (result) {
                        is Result.Success -> premiumPreference.setBotPurchaseRestrictedUserIds(result.data)
                        else -> {}
                    }
                },
                { error ->
                    error.timberErr()
                },
            )
            .autoDispose(rxSubscriptions)
    }

    private fun loadPremiumSupportChatUsername() {
        remoteConfigInteractor.getString("premium_support_bot_username")
            .subscribe(
                { result ->
                    when (result) {
                        is Result.Success -> {
                            // An empty remote value is ignored, so the previously stored username
                            // stays in place.
                            result.data.takeIf { it.isNotEmpty() }?.let { username ->
                                premiumPreference.setPremiumSupportChatUsername(username)
                            }
                        }

                        else -> {}
                    }
                },
                { error ->
                    error.timberErr()
                },
            )
            .autoDispose(rxSubscriptions)
    }

    @JvmStatic
    @JvmOverloads
    fun showPremiumRequiredDialog(
        fragment: BaseFragment,
        feature: ForkPremiumFeatureData,
        onOpenPremiumScreenAction: Callbacks.Callback? = null,
    ) {
        // JvmOverloads gives Java callers an overload without the callback; the sheet is built for
        // the feature id and shown through the given fragment.
        PremiumFeatureBottomSheet(fragment, feature.id, true).apply {
            this.onOpenPremiumScreenAction = onOpenPremiumScreenAction
            fragment.showDialog(this)
        }
    }

    @JvmStatic
    fun setDebugTier(newTier: PremiumStatusTier) {
        // Applies the tier locally and clears the caches the same way onPremiumStatusUpdated does,
        // but posts no notifications and does not emit to the subject; the next polling update
        // overwrites it.
        premiumPreference.setPremiumTier(newTier)
        premiumStatusCache.clear()
        otherAccountsPremium.remove(userConfig().clientUserId)
    }

    fun getRemotePremiumStatusObservable(skipCurrent: Boolean = false): Observable<Boolean> =
        Observable
            .defer {
                // Emits one value and completes: the cached flag if there is one, otherwise the
                // next update. With skipCurrent and a cached value, it waits for the next update
                // instead. defer checks hasValue when subscribed, not when the observable is
                // created.
                remotePremiumStatusSubject
                    .hide()
                    .let { observable -> if (skipCurrent && remotePremiumStatusSubject.hasValue()) observable.skip(1) else observable }
            }
            .take(1)
}
