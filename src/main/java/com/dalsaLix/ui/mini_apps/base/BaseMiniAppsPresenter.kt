/*
 * Shared presenter logic for mini-app screens: it turns a tapped bot entry into an opened chat or
 * a launched mini app, and it records click, open and view analytics. Opening a chat first
 * resolves the bot username through TelegramApi and then passes the id to the view. Launching
 * depends on whether this account has already seen the web-view confirmation for the bot. The
 * presenter listens for the web-app hints reload notification from its first view attach until it
 * is destroyed, and subclasses handle the reload in handleReloadTgWebApps.
 */
package com.dalsaLix.ui.mini_apps.base

import com.dalsaLix.fork.extensions.getStaticCurrentAccount
import com.dalsaLix.fork.extensions.notificationCenter
import com.dalsaLix.manager.TelegramApi
import com.dalsaLix.model.mini_apps.MiniAppItem
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.ui.base.mvp.base.BasePresenter
import com.dalsaLix.utils.extentions.model.telegram.safeUserName
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.SharedPrefsHelper
import timber.log.Timber

abstract class BaseMiniAppsPresenter<T : BaseMiniAppsView>(
    protected val schedulersProvider: SchedulersProvider,
    private val telegramApi: TelegramApi
) : BasePresenter<T>(), NotificationCenter.NotificationCenterDelegate {

    /**
     * Bot user ids whose view event was already sent, kept for the life of this presenter so each
     * bot is counted at most once.
     */
    private val alreadyTrackedMiniApps = mutableSetOf<Long>()

    fun openBot(item: MiniAppItem.Data) {
        if (StorageGateway.isLogsEnabled)
            Timber.d("MiniApps openBot() | item: $item, user: ${item.botUser}")

        val miniAppUser = item.botUser
        // The click event is tracked before the username lookup, so it is recorded even when the
        // lookup fails.
        AnalyticsManager.trackEvent(
            AnalyticsEvent.MiniAppClick(
                user_id = miniAppUser.id,
                user_name = miniAppUser.safeUserName
            )
        )

        telegramApi.getUserInfoByUsername(item.botUsername)
            .observeOn(schedulersProvider.ui())
            .subscribe({ user ->
                viewState.openBot(user.id)
            }, {
                timberErr(it)
                // A null error message becomes an empty string in the bulletin.
                viewState?.showErrorBulletin(it.message ?: "")
            })
            .autoDispose()
    }

    fun openMiniApp(item: MiniAppItem.Data) {
        if (StorageGateway.isLogsEnabled)
            Timber.d("MiniApps openMiniApp() | item: $item")

        val miniAppUser = item.botUser

        // The flag is read per current account and bot id, so a bot confirmed on one account still
        // asks on another.
        if (SharedPrefsHelper.isWebViewConfirmShown(getStaticCurrentAccount(), miniAppUser.id)) {

            AnalyticsManager.trackEvent(
                if (item.isRecent) {
                    AnalyticsEvent.MiniAppRecentOpen(
                        user_id = miniAppUser.id,
                        user_name = miniAppUser.safeUserName
                    )
                } else {
                    AnalyticsEvent.MiniAppOpen(
                        user_id = miniAppUser.id,
                        user_name = miniAppUser.safeUserName
                    )
                }

            )

            viewState.openMiniApp(miniAppUser, item.launchLink)
        } else {
            // No open event is tracked on this path, and the dialog gets isRecent so it can choose
            // between the recent and normal open.
            viewState.showTosConfirmationDialog(miniAppUser, item.launchLink, item.isRecent)
        }
    }

    fun trackMiniAppView(item: MiniAppItem.Data) {
        val miniAppUser = item.botUser
        // For example, a bot with id 5 seen twice sends one MiniAppView event, and the second
        // sighting finds 5 in the set.
        if (!alreadyTrackedMiniApps.contains(miniAppUser.id)) {
            alreadyTrackedMiniApps.add(miniAppUser.id)
            AnalyticsManager.trackEvent(
                AnalyticsEvent.MiniAppView(
                    user_id = miniAppUser.id,
                    user_name = miniAppUser.safeUserName
                )
            )
        }
    }

    abstract fun handleReloadTgWebApps()

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        with(notificationCenter()) {
            // Registering here and removing the same observer in onDestroy keeps the pair balanced
            // for the life of the presenter.
            manageObserver(this@BaseMiniAppsPresenter, true, NotificationCenter.reloadWebappsHints)
        }
    }

    override fun onDestroy() {
        with(notificationCenter()) {
            // The observer is removed before super.onDestroy so no reload notification reaches a
            // presenter that is being torn down.
            manageObserver(this@BaseMiniAppsPresenter, false, NotificationCenter.reloadWebappsHints)
        }

        super.onDestroy()
    }

    override fun didReceivedNotification(id: Int, account: Int, vararg args: Any?) {
        // Every other notification id is ignored.
        if (id == NotificationCenter.reloadWebappsHints) {
            handleReloadTgWebApps()
        }
    }
}
