/*
 * Routes incoming intents and app deep links to screens and flows. handleIntent first offers the
 * intent to referral, link, export and message-deletion helpers. After that it handles flagged web
 * URLs, links under a fixed prefix, the custom scheme and the web link host, whose links are
 * resolved asynchronously and passed to handleDeepLinkData. Custom-scheme URIs are flattened into
 * a segment list and a query map, and parseSegments dispatches on the first segment to per-feature
 * handlers that read the remaining segments and parameters. Premium gift opening waits for dialogs
 * to load through a NotificationCenter observer and a delayed runnable, and onDestroy clears both
 * that pending work and all Rx subscriptions.
 */
package com.dalsaLix.utils.helper

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Patterns
import com.dalsaLix.fork.extensions.messagesController
import com.dalsaLix.fork.ui.fragment.StableConnectionSettingsFragment
import com.dalsaLix.fork.utils.Callbacks.Callback1
import com.dalsaLix.fork.utils.UserUtils
import com.dalsaLix.model.common.deeplink.DeepLinkOption
import com.dalsaLix.model.common.deeplink.DeepLinkParams.AiChatCredits
import com.dalsaLix.model.common.deeplink.DeepLinkParams.ToDoParams
import com.dalsaLix.model.common.deeplink.DeepLinkPathSegment
import com.dalsaLix.storage.common.AppConfiguration.Bots
import com.dalsaLix.storage.data.utils.extentions.autoDispose
import com.dalsaLix.storage.domain.interactor.firebase.DeepLinkInteractor
import com.dalsaLix.storage.domain.interactor.todo.ToDoInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.deeplink.DeepLinkData
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.ui.mini_apps.root.MiniAppsRootFragment
import com.dalsaLix.ui.todo.root.ToDoRootFragment
import com.dalsaLix.utils.extentions.common.showForkErrorBulletin
import com.dalsaLix.utils.extentions.common.toast
import com.dalsaLix.utils.extentions.rx.withLoadingDialog
import com.dalsaLix.utils.helper.daily_checkin.DailyCheckInHelper
import com.dalsaLix.utils.helper.referral.LinkAttributionHelper
import com.dalsaLix.utils.helper.referral.TelegramLinkHelper
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.UserConfig
import org.telegram.messenger.browser.Browser
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.ChatActivity
import org.telegram.ui.Components.Premium.GiftPremiumBottomSheet
import org.telegram.ui.Components.Premium.boosts.UserSelectorBottomSheet
import org.telegram.ui.LaunchActivity
import timber.log.Timber

object DeepLinksHelper : KoinComponent {

    private const val DEEP_LINK_SCHEME = "ime"
    private const val DEEP_LINK_PREFIX = "https://t.me/ExampleDeepLinks"
    private const val FORK_WEB_LINK_HOST = "link.app.example"
    /**
     * Delay in milliseconds between the dialogs reload notification and opening the gift selector.
     */
    private const val PREMIUM_GIFT_OPEN_DELAY = 1500L

    private val deepLinkInteractor: DeepLinkInteractor by inject()
    private val resourceManager: ResourceManager by inject()
    private val schedulersProvider: SchedulersProvider by inject()
    private val toDoInteractor: ToDoInteractor by inject()

    /**
     * Remembers the exact NotificationCenter the observer was added to, so removal targets that
     * instance even if the selected account changes in between.
     */
    private var premiumGiftNotificationCenter: NotificationCenter? = null
    private val subscriptions = CompositeDisposable()

    private val openPremiumGiftRunnable = Runnable { openPremiumGiftSelector() }
    /**
     * Read by openPremiumGiftSelector when it eventually runs, so it must be set before the
     * selector is opened or scheduled.
     */
    private var premiumGiftIsForkPremium = true

    /**
     * Fires at most once per wait: it removes itself on the first dialogsNeedReload, then replaces
     * any queued open with a fresh one 1500 ms later.
     */
    private val premiumGiftDialogsObserver = NotificationCenter.NotificationCenterDelegate { id, _, _ ->
        if (id == NotificationCenter.dialogsNeedReload) {
            removePremiumGiftObserver()
            AndroidUtilities.cancelRunOnUIThread(openPremiumGiftRunnable)
            AndroidUtilities.runOnUIThread(openPremiumGiftRunnable, PREMIUM_GIFT_OPEN_DELAY)
        }
    }

    /**
     * Only AddToDoList data leads to an action; any other DeepLinkData type is logged and ignored.
     */
    internal fun handleDeepLinkData(activity: LaunchActivity, data: DeepLinkData) {
        if (StorageGateway.isLogsEnabled) Timber.d("handle deeplink data: $data")
        if (data is DeepLinkData.AddToDoList) {
            handleAddToDoListDeepLink(activity, data)
        }
    }

    /**
     * Returns true when the intent was consumed here or by a delegated helper, so the caller can
     * skip its own handling.
     */
    @JvmStatic
    fun handleIntent(launchActivity: LaunchActivity, intent: Intent, fromNewIntent: Boolean): Boolean {
        // Attribution and Telegram link helpers get first chance, and a true from either stops all
        // further processing.
        if (LinkAttributionHelper.handleIntent(intent, fromNewIntent)) return true
        if (TelegramLinkHelper.handleIntent(launchActivity, intent, fromNewIntent)) return true

        if (StorageGateway.isLogsEnabled) {
            Timber.d(
                "handleIntent() | data: ${intent.data}, action: ${intent.action}" +
                    ", dataString: ${intent.dataString}, extras: ${intent.extras}" +
                    ", package: ${intent.`package`}, scheme: ${intent.scheme}, type: ${intent.type}"
            )
        }

        // A resumable export or deletion task takes precedence over any link the intent carries.
        if (ChatHistoryExportHelper.tryResumeFromIntent(intent)) {
            return true
        }

        if (DeleteOwnMessagesManager.tryResumeFromIntent(intent)) {
            return true
        }

        var data = intent.data
        // A web URL is only opened in the browser when the intent carries isFork=true; otherwise
        // the URL falls through to the checks below.
        if (intent.getBooleanExtra("isFork", false) && Patterns.WEB_URL.matcher(data.toString()).matches()) {
            Browser.openUrl(launchActivity, intent.data)
            return true
        } else if (data.toString().startsWith(DEEP_LINK_PREFIX)) {
            return handleDeepLink(launchActivity, Uri.parse(data.toString().removePrefix(DEEP_LINK_PREFIX)))
        } else if (data?.scheme == DEEP_LINK_SCHEME) {
            // The userId extra, defaulting to 0, selects which account the link is for, and the
            // activity switches accounts before the link is dispatched.
            val newAccount = UserUtils.getSelectedAccountPositionByUserId(intent.getLongExtra("userId", 0))
            if (newAccount != UserConfig.selectedAccount) launchActivity.switchToAccount(newAccount, true)
            return handleDeepLink(launchActivity, data)
        }

        // Some intents carry the link only as dataString, so it is parsed as a fallback before the
        // host check.
        if (data == null) {
            data = intent.dataString?.let { Uri.parse(it) }
        }

        val isForkLinkHost = data?.host == FORK_WEB_LINK_HOST

        if (StorageGateway.isLogsEnabled) Timber.d("handle intent | link: $data | isForkLinkHost: $isForkLinkHost")

        // Resolution runs on the io scheduler and delivers on ui; only a Result.Success is
        // dispatched, while other results are logged and errors go to timberErr.
        if (isForkLinkHost) {
            val disposable = deepLinkInteractor.resolveLink(data.toString())
                .subscribeOn(schedulersProvider.io())
                .observeOn(schedulersProvider.ui())
                .subscribe(
                    { res ->
                        if (StorageGateway.isLogsEnabled) Timber.d("handle intent | resolve link | result: $res")
                        if (res is Result.Success) {
                            handleDeepLinkData(launchActivity, res.data)
                        }
                    },
                    { it.timberErr() }
                )
            // The subscription is handed to autoDispose with the subscriptions container, which
            // onDestroy clears.
            disposable.autoDispose(subscriptions)
        }

        // True as soon as the host matches, before resolution has finished or even succeeded.
        return isForkLinkHost
    }

    @JvmStatic
    fun onDestroy() {
        // clear() disposes running work but keeps the container usable for later intents, unlike
        // dispose().
        subscriptions.clear()
        cancelPremiumGiftPending()
    }

    fun handleDeepLink(launchActivity: LaunchActivity, deepLinkUri: Uri): Boolean {
        val rawSegments: List<String> = buildList {
            deepLinkUri.authority?.let { add(it) }
            addAll(deepLinkUri.pathSegments)
        }
        // Each parameter name maps to a single value; for repeated names, getQueryParameter
        // returns only the first.
        val queryParams: Map<String, String?> = deepLinkUri.queryParameterNames.associateWith {
            deepLinkUri.getQueryParameter(it)
        }
        return parseSegments(launchActivity, rawSegments, queryParams)
    }

    /**
     * Builds a custom-scheme URI from lowercased enum names plus query options keyed by their
     * rawName, for example PREMIUM_GIFT becoming the path segment premium_gift.
     */
    fun createDeeplink(
        pathSegments: List<DeepLinkPathSegment>,
        queryParams: Map<DeepLinkOption, String?> = emptyMap(),
    ): String {
        return Uri.Builder()
            .scheme(DEEP_LINK_SCHEME)
            .apply {
                pathSegments.forEach { appendPath(it.name.lowercase()) }
                queryParams.forEach { (key, value) ->
                    appendQueryParameter(key.rawName, value)
                }
            }
            .build()
            .toString()
    }

    private fun parseSegments(
        activity: LaunchActivity,
        rawSegments: List<String>,
        queryParams: Map<String, String?>,
    ): Boolean {
        // An empty segment list passes null to map; unrecognised first segments return false so
        // the caller does not treat the link as handled.
        when (DeepLinkPathSegment.map(rawSegments.firstOrNull())) {
            DeepLinkPathSegment.MINIAPPS -> handleMiniAppsDeeplink(activity)
            DeepLinkPathSegment.WALLET -> MiniAppsHelper.loadAndStartWallet(activity)
            DeepLinkPathSegment.ADS -> AdsPlatformHelper.open(activity)
            // Sub-handlers receive the segments after the first, so they inspect the
            // feature-specific part only.
            DeepLinkPathSegment.PREMIUM -> handlePremiumDeeplink(activity, rawSegments.drop(1), queryParams)
            DeepLinkPathSegment.PREMIUM_GIFT -> openPremiumGiftWhenReady(isForkPremium = true)
            DeepLinkPathSegment.TODO -> handleToDoDeeplink(activity, rawSegments.drop(1), queryParams)
            DeepLinkPathSegment.DAILY_CHECKIN -> handleDailyCheckInDeeplink(activity, rawSegments.drop(1))
            DeepLinkPathSegment.AI -> handleAiDeeplink(activity, rawSegments.drop(1))
            DeepLinkPathSegment.STABLE_CONNECTION -> handleStableConnectionDeepLink(activity)
            else -> return false
        }
        return true
    }

    private fun handleDailyCheckInDeeplink(
        activity: LaunchActivity,
        rawSegments: List<String>,
    ) {
        // Only an AD subsegment opens the ad flow; anything else, including no subsegment, opens
        // the regular daily check-in.
        when (DeepLinkPathSegment.map(rawSegments.firstOrNull())) {
            DeepLinkPathSegment.AD -> DailyCheckInHelper.openAdFromDeepLink(activity)
            else -> DailyCheckInHelper.openFromDeepLink(activity)
        }
    }

    @JvmStatic
    fun openPremiumGiftWhenReady(isForkPremium: Boolean) {
        // Cancelling first means a second call replaces the pending open instead of queuing
        // another one.
        cancelPremiumGiftPending()
        premiumGiftIsForkPremium = isForkPremium
        // With dialogs already loaded the selector opens immediately, without the 1500 ms delay
        // used on the observer path.
        if (messagesController().dialogsLoaded) {
            openPremiumGiftSelector()
        } else {
            premiumGiftNotificationCenter = NotificationCenter.getInstance(UserConfig.selectedAccount)
                .also {
                    it.addObserver(premiumGiftDialogsObserver, NotificationCenter.dialogsNeedReload)
                }
        }
    }

    private fun cancelPremiumGiftPending() {
        removePremiumGiftObserver()
        AndroidUtilities.cancelRunOnUIThread(openPremiumGiftRunnable)
    }

    private fun removePremiumGiftObserver() {
        premiumGiftNotificationCenter?.removeObserver(premiumGiftDialogsObserver, NotificationCenter.dialogsNeedReload)
        premiumGiftNotificationCenter = null
    }

    /**
     * Nothing opens when no fragment is on screen; the call is dropped, not retried.
     */
    private fun openPremiumGiftSelector() {
        if (LaunchActivity.getSafeLastFragment() != null) {
            UserSelectorBottomSheet.open(0L, null, premiumGiftIsForkPremium)
        }
    }

    private fun handleMiniAppsDeeplink(activity: LaunchActivity) {
        // Prevents stacking a second mini apps root when it is already the top fragment.
        if (LaunchActivity.getLastFragment() !is MiniAppsRootFragment) {
            activity.presentFragment(MiniAppsRootFragment.newInstance(), false, true)
        }
    }

    private fun handleToDoDeeplink(
        activity: LaunchActivity,
        rawSegments: List<String>,
        queryParams: Map<String, String?>,
    ) {
        val params = when (DeepLinkPathSegment.map(rawSegments.lastOrNull())) {
            DeepLinkPathSegment.TASK -> {
                queryParams[DeepLinkOption.ID.rawName]?.let { ToDoParams.Task(it) }
            }
            DeepLinkPathSegment.REMINDER -> {
                queryParams[DeepLinkOption.ID.rawName]?.let { ToDoParams.Reminder(it) }
            }
            DeepLinkPathSegment.FOLDER -> {
                queryParams[DeepLinkOption.ID.rawName]?.let { ToDoParams.Folder(it) }
            }
            DeepLinkPathSegment.SETTINGS -> ToDoParams.FoldersSettings
            else -> null
        } ?: ToDoParams.Root

        val currentFragment = LaunchActivity.getLastFragment()
        if (currentFragment is ToDoRootFragment) {
            currentFragment.handleDeepLinkParams(params)
        } else {
            AuthGateHelper.safeOpenToDoScreen(activity, params)
        }
    }

    private fun handlePremiumDeeplink(
        activity: LaunchActivity,
        rawSegments: List<String>,
        queryParams: Map<String, String?>,
    ) {
        when (DeepLinkPathSegment.map(rawSegments.firstOrNull())) {
            DeepLinkPathSegment.PURCHASE -> {
                // Defaults the source to push when the link has no source parameter.
                val pushType = queryParams[DeepLinkOption.SOURCE.rawName] ?: "push"
                AuthGateHelper.safeOpenForkPremiumScreen(activity, pushType)
            }
            DeepLinkPathSegment.GIFT -> {
                // A non-numeric or absent user id gives null, and when no user is returned the
                // flow falls back to the premium bot with /start.
                val userId = queryParams[DeepLinkOption.USER_ID.rawName]?.toLongOrNull()
                val user = userId?.let { messagesController().getUser(it) }
                if (user != null) {
                    // If there is no top fragment, no gift sheet is shown.
                    val parentFragment: BaseFragment? = activity.actionBarLayout?.lastFragment
                    parentFragment?.showDialog(GiftPremiumBottomSheet(parentFragment, user))
                } else {
                    messagesController().openByUserNameWithStartCommand(
                        Bots.premiumBotUsername,
                        activity.actionBarLayout.lastFragment,
                        null,
                        "/start",
                    )
                }
            }
            // Segments other than purchase, gift and offer are ignored silently, although
            // parseSegments still reports the link as handled.
            DeepLinkPathSegment.OFFER -> PremiumOfferHelper.startPremiumOfferFlow(true)
            else -> Unit
        }
    }

    private fun handleAiDeeplink(
        activity: LaunchActivity,
        rawSegments: List<String>,
    ) {
        // params stays null for an unrecognised or missing segment; the chat is still opened, with
        // a null deeplink_params entry.
        val params = when (DeepLinkPathSegment.map(rawSegments.lastOrNull())) {
            DeepLinkPathSegment.PURCHASE -> AiChatCredits.Purchase
            DeepLinkPathSegment.BALANCE -> AiChatCredits.Economy
            DeepLinkPathSegment.FREE -> AiChatCredits.Free
            else -> null
        }
        val fragment = activity.actionBarLayout.lastFragment
        // Any ChatActivity on top receives the params, whichever chat it shows, rather than
        // opening the bot.
        if (fragment is ChatActivity) {
            fragment.checkDeepLinkParams(params)
        } else {
            messagesController().openByUserName(
                AiChatHelper.getBotUsername(),
                activity.actionBarLayout.lastFragment,
                0,
                null,
                Bundle().apply {
                    putString("ai_bot_open_source", "DEEPLINK")
                    putParcelable("deeplink_params", params)
                },
            )
        }
    }

    private fun handleStableConnectionDeepLink(activity: LaunchActivity) {
        activity.presentFragment(StableConnectionSettingsFragment())
    }

    private fun handleAddToDoListDeepLink(activity: LaunchActivity, deepLinkData: DeepLinkData.AddToDoList) {
        // The folder request shows a loading dialog; success opens the invite screen with the list
        // id and folder, an Error shows a bulletin, and other results do nothing.
        val disposable = toDoInteractor.getFolder(deepLinkData.folderId)
            .observeOn(schedulersProvider.ui())
            .withLoadingDialog(activity)
            .subscribeWithCommonErrorHandling { folderRes ->
                when (folderRes) {
                    is Result.Success -> {
                        val logger = ToDoHelper.toDoLogger
                        if (StorageGateway.isLogsEnabled) {
                            logger.timber.d("${logger.tagPrefix} handle add todo list | folder: ${folderRes.data}")
                        }
                        AuthGateHelper.safeOpenToDoInviteScreen(activity, deepLinkData.listId, folderRes.data)
                    }
                    is Result.Error -> {
                        val logger = ToDoHelper.toDoLogger
                        if (StorageGateway.isLogsEnabled) {
                            logger.timber.d("${logger.tagPrefix} handle add todo list | error | folderRes: $folderRes")
                        }
                        // Errors go to the last main-stack fragment so the bulletin is visible
                        // even if an overlay is on top.
                        val fragment = LaunchActivity.getLastMainStackFragment()
                        fragment.showForkErrorBulletin(folderRes.error.getMessage(resourceManager))
                    }
                    else -> {}
                }
            }
        disposable.autoDispose(subscriptions)
    }

    /**
     * Stream errors are logged and toasted, and a missing message falls back to an empty text
     * instead of a null.
     */
    private fun <T> Observable<T>.subscribeWithCommonErrorHandling(callback: Callback1<T>): Disposable =
        subscribe(
            { callback.invoke(it) },
            { error ->
                error.timberErr()
                toast(error.message ?: "")
            },
        )
}
