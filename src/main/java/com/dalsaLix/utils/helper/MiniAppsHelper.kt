/*
 * Keeps bot mini apps working in one Koin-backed singleton: daily syncing, a remote-config feature
 * flag, recent-list updates, deletion and launching. Each Rx call is observed on the UI scheduler
 * where shown and added to one shared CompositeDisposable that onDestroy clears. Launches load the
 * bot user by username behind a deferred loading dialog, or take it from the cache. They then
 * check the per-account "web view confirm shown" flag and the whitelist, and otherwise show the
 * bot launch alert. Accepting the alert records analytics, sets the flag and calls openMiniApp,
 * which picks between opening a URL and the in-client app launch. miniAppsRecentUpdateBus tells
 * listeners that the recent list changed.
 */
package com.dalsaLix.utils.helper

import android.app.Activity
import android.net.Uri
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.messagesController
import com.dalsaLix.fork.extensions.staticCurrentAccount
import com.dalsaLix.manager.TelegramApi
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.manager.common.EnvironmentManager
import com.dalsaLix.storage.data.utils.extentions.autoDispose
import com.dalsaLix.storage.data.utils.extentions.isToday
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.interactor.firebase.RemoteConfigInteractor
import com.dalsaLix.storage.domain.interactor.mini_apps.MiniAppsInteractor
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.storage.AppConfigPreferenceHelper
import com.dalsaLix.storage.domain.storage.MiniAppsPreferenceHelper
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.extentions.common.toast
import com.dalsaLix.utils.extentions.model.telegram.safeUserName
import com.dalsaLix.utils.extentions.rx.withDeferredLoadingDialog
import io.reactivex.Completable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.MessagesController
import org.telegram.messenger.R
import org.telegram.messenger.SharedPrefsHelper
import org.telegram.messenger.browser.Browser
import org.telegram.tgnet.TLRPC
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.Components.AlertsCreator
import org.telegram.ui.LaunchActivity

/*
    Mini apps utilities
 */
object MiniAppsHelper: KoinComponent {
    //region Injections
    private val appConfigPreferenceHelper: AppConfigPreferenceHelper by inject()
    private val interactor: MiniAppsInteractor by inject()
    private val remoteConfigInteractor: RemoteConfigInteractor by inject()
    private val schedulersProvider: SchedulersProvider by inject()
    private val telegramApi: TelegramApi by inject()
    private val miniAppsPreference: MiniAppsPreferenceHelper by inject()
    //endregion

    val miniAppsRecentUpdateBus = PublishSubject.create<Unit>()

    // Update from remote config
    @JvmField
    internal var isFeatureEnabled = true

    /**
     * Every log line below is prefixed with this tag and written only when
     * StorageGateway.isLogsEnabled is true.
     */
    private val taggedTimber = TaggedTimber("Mini Apps")
    /**
     * Guards both load-and-start paths so that a second tap during a pending user lookup is
     * silently ignored; it is reset in both the success and the error branch.
     */
    @JvmField
    internal var isMiniAppLoading = false

    /**
     * Shared by every subscription in this object, so clearing it cancels pending syncs, lookups,
     * config fetches and deletes together.
     */
    private val subscriptions = CompositeDisposable()

    @JvmStatic
    fun syncMiniApps() {
        // Syncs at most once per calendar day. For example, a last sync yesterday makes isToday
        // false, so syncing runs.
        if (miniAppsPreference.miniAppsSyncingLastTime.isToday.not()) {
            val startTime = now()
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} Syncing mini apps start")
            }
            interactor.syncMiniApps()
                .observeOn(schedulersProvider.ui())
                .subscribe({
                    // The timestamp is written only on success, so after a failed sync the next
                    // call on the same day tries again.
                    miniAppsPreference.miniAppsSyncingLastTime = now()
                    if (StorageGateway.isLogsEnabled) {
                        taggedTimber.timber.d("${taggedTimber.tagPrefix} Syncing mini apps success | took: ${now() - startTime}")
                    }
                }) {
                    if (StorageGateway.isLogsEnabled) {
                        taggedTimber.timber.e(it, "${taggedTimber.tagPrefix} Syncing mini apps error")
                    }
                }.autoDispose(subscriptions)
        }
    }

    /*
        botUser — originate Telegram bot
        url — Mini app link
        baseFragment — fragment used to open the Mini app inside Telegram, null by default
     */
    fun openMiniApp(botUser: TLRPC.User, url: String?, baseFragment: BaseFragment? = null) {
        if (url.isNullOrEmpty() || Uri.parse(url).query.isNullOrEmpty()
            || (baseFragment?.parentActivity == null && LaunchActivity.instance == null)) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} mini app launch | botUser: ${botUser.safeUserName}")
            }
            // Passes the fragment, which may be null, through unchanged; the null and 0 arguments
            // leave the extra launch options unset.
            MessagesController.getInstance(staticCurrentAccount).openApp(baseFragment, botUser, null, 0, null)
        } else {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} mini app launch | link: $url")
            }
            // Prefers the fragment's activity and otherwise uses the launch activity, which the
            // condition above guarantees is non-null here.
            val activity = if(baseFragment != null && baseFragment.parentActivity != null)
                baseFragment.parentActivity else LaunchActivity.instance
            Browser.openUrl(activity, url)
        }
    }

    @JvmStatic
    fun getLimeGameBotDrawerUrl(): String = appConfigPreferenceHelper.limeGameBotDrawerUrl

    //region Remote config

    @JvmStatic
    fun fetchConfig() {
        // A missing value in the result leaves isFeatureEnabled at its current value, which starts
        // as true; errors are only logged.
        remoteConfigInteractor.getBoolean("android_miniapps_catalog_enabled")
            .observeOn(schedulersProvider.ui())
            .subscribe({
                it.data?.let { isEnabled -> isFeatureEnabled = isEnabled }
            }, {
                timberErr(it)
            }).autoDispose(subscriptions)
    }
    //endregion

    @JvmStatic
    fun onDestroy() {
        // clear keeps the container usable, so later calls can still add subscriptions after
        // onDestroy.
        subscriptions.clear()
    }

    @JvmStatic
    fun addOrUpdateMiniApp(botUser: TLRPC.User, time: Long) {
        interactor.addOrUpdateMiniApp(botUser.safeUserName, time)
            .observeOn(schedulersProvider.ui())
            .subscribe({
                if (StorageGateway.isLogsEnabled) {
                    taggedTimber.timber.d("${taggedTimber.tagPrefix} add or update success | botUser safe username: ${botUser.safeUserName}")
                }
                // The stored entry is updated for any time, but listeners are notified only for a
                // positive time, so a time of 0 updates storage silently.
                if (time > 0) {
                    miniAppsRecentUpdateBus.onNext(Unit)
                }
            }, {
                if (StorageGateway.isLogsEnabled) {
                    taggedTimber.timber.e(it, "${taggedTimber.tagPrefix} add or update error | botUser safe username: ${botUser.safeUserName}")
                }
            }).autoDispose(subscriptions)
    }

    @JvmStatic
    fun loadAndStartMiniAppByUrl(launchActivity: LaunchActivity, username: String, url: String) {
        // Returns without feedback while another lookup is pending; startMiniApp then runs the
        // same flag and whitelist checks as the cached path.
        if (!isMiniAppLoading) {
            isMiniAppLoading = true
            telegramApi.getUserInfoByUsername(username)
                .observeOn(schedulersProvider.ui())
                .withDeferredLoadingDialog(launchActivity)
                .subscribe({
                    isMiniAppLoading = false
                    startMiniApp(launchActivity, it, url)
                }, {
                    timberErr(it)
                    isMiniAppLoading = false
                    toast(it.message ?: forkString(R.string.common_error_unexpected))
                }).autoDispose(subscriptions)
        }
    }

    @JvmStatic
    fun loadAndStartMiniAppCached(launchActivity: LaunchActivity, userId: Long, username: String, url: String) {
        if (!isMiniAppLoading) {
            val currentAccount = staticCurrentAccount
            // A bot whose confirmation was already accepted on this account opens directly,
            // without a lookup or dialog.
            if (SharedPrefsHelper.isWebViewConfirmShown(currentAccount, userId)) {
                Browser.openUrl(launchActivity, url)
                return
            } else if (messagesController().whitelistedBots.contains(userId)) {
                SharedPrefsHelper.setWebViewConfirmShown(currentAccount, userId, true)
                Browser.openUrl(launchActivity, url)
                return
            }

            // With the user already in the cache, the dialog is shown at once, without setting the
            // loading flag or showing the loading dialog.
            val user = MessagesController.getInstance(currentAccount).getUser(userId)
            if (user != null) {
                showTosConfirmationDialog(user, url)
            } else {
                // Set only around the network lookup; the cached branches above never change it.
                isMiniAppLoading = true
                telegramApi.getUserInfoByUsername(username)
                    .observeOn(schedulersProvider.ui())
                    .withDeferredLoadingDialog(launchActivity)
                    .subscribe({
                        isMiniAppLoading = false
                        showTosConfirmationDialog(it, url)
                    }, {
                        timberErr(it)
                        isMiniAppLoading = false
                        toast(it.message ?: forkString(R.string.common_error_unexpected))
                    }).autoDispose(subscriptions)
            }
        }
    }

    @JvmStatic
    fun deleteAllMiniApps() {
        interactor.deleteAllMiniApps()
            .subscribe({}, { error ->
                timberErr(error)
            }).autoDispose(subscriptions)
    }

    @JvmStatic
    fun loadAndStartWallet(launchActivity: LaunchActivity) {
        val environmentInfo = EnvironmentManager.currentEnvironmentInfo
        loadAndStartMiniAppByUrl(launchActivity, environmentInfo.walletBotUsername, environmentInfo.walletAppLink)
    }

    @JvmStatic
    fun loadAndStartLimeGameFromDrawer(launchActivity: LaunchActivity) {
        loadAndStartMiniAppByUrl(launchActivity, appConfigPreferenceHelper.limeGameBotUsername, getLimeGameBotDrawerUrl())
    }

    fun deleteMiniApp(botUsername: String, botId: Long): Completable {
        // The bus emits only after the deletion completes, and nothing happens until the caller
        // subscribes. On error the emission is skipped, and it runs on whatever thread the
        // deletion completes on.
        return interactor.deleteMiniApp(botUsername, botId).andThen(Completable.fromAction {
            miniAppsRecentUpdateBus.onNext(Unit)
        })
    }

    //region Private methods
    private fun startMiniApp(activity: Activity?, user: TLRPC.User, url: String?) {
        val currentAccount = staticCurrentAccount
        // Mirrors the checks in loadAndStartMiniAppCached, but for a user that has just been
        // fetched by username.
        if (SharedPrefsHelper.isWebViewConfirmShown(currentAccount, user.id)) {
            Browser.openUrl(activity, url)
            return
        } else if (messagesController().whitelistedBots.contains(user.id)) {
            SharedPrefsHelper.setWebViewConfirmShown(currentAccount, user.id, true)
            Browser.openUrl(activity, url)
            return
        }
        showTosConfirmationDialog(user, url)
    }
    //endregion

    fun showTosConfirmationDialog(botUser: TLRPC.User, url: String?, fragment: BaseFragment? = null, isRecentLaunch: Boolean = false) {
        // Used both for the skip path and as the alert's accept callback. It calls openMiniApp
        // without a fragment, so the launch relies on LaunchActivity.instance. The analytics event
        // differs for launches from the recent list.
        val onAccept = {
            AnalyticsManager.trackEvent(if (isRecentLaunch) AnalyticsEvent.MiniAppRecentOpen(botUser.id, botUser.safeUserName) else AnalyticsEvent.MiniAppOpen(botUser.id, botUser.safeUserName))
            SharedPrefsHelper.setWebViewConfirmShown(staticCurrentAccount, botUser.id, true)
            openMiniApp(botUser, url)
        }
        // Repeats the flag and whitelist checks so that direct callers, such as the recent list,
        // also skip the dialog for already-confirmed or whitelisted bots.
        if (SharedPrefsHelper.isWebViewConfirmShown(staticCurrentAccount, botUser.id) ||
            messagesController().whitelistedBots.contains(botUser.id)
        ) {
            onAccept()
            return
        }
        // Without a given fragment, the alert is attached to the last safe fragment of the launch
        // activity; declining runs nothing here.
        AlertsCreator.createBotLaunchAlert(
            fragment ?: LaunchActivity.getSafeLastFragment(),
            botUser,
            onAccept,
            null
        )
    }
}
