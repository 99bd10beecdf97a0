/*
 * Tracks whether a newer app version is available and decides when the update panel is shown,
 * hidden or forced. checkAppUpdate asks the interactor for the update status. It stores the target
 * version name and the force flag in preferences, then posts appUpdateAvailable on the global
 * NotificationCenter. The query methods read those preferences back. onCreate first clears a
 * stored target that the running version already reaches, then starts a check, while hiding the
 * panel steps through AppUpdateHiddenDelayType and records the hide time that shouldShowMainPanel
 * measures against.
 */
package com.dalsaLix.utils.helper

import android.app.Activity

import com.dalsaLix.fork.extensions.isBetaEdition
import com.dalsaLix.fork.extensions.isUpdatedByStore
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.manager.review.AppReviewManager
import com.dalsaLix.storage.data.utils.extentions.isDaysAgo
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.interactor.app_update.AppUpdateInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.model.app_update.AppUpdate
import com.dalsaLix.storage.domain.model.app_update.AppUpdateHiddenDelayType
import com.dalsaLix.storage.domain.storage.AppConfigPreferenceHelper
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.utils.debug.SentryHelper

import io.github.z4kn4fein.semver.toVersion
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.ImageLoader
import org.telegram.messenger.NotificationCenter

import timber.log.Timber

object AppUpdateHelper : KoinComponent {

    internal val preferenceHelper: PreferenceHelper by inject()

    private val telegramGateway: TelegramGateway by inject()
    private val schedulersProvider: SchedulersProvider by inject()
    private val appUpdateInteractor: AppUpdateInteractor by inject()
    private val appConfigPreferenceHelper: AppConfigPreferenceHelper by inject()
    private val appReviewManager: AppReviewManager by inject()

    /**
     * Starts as already disposed, so the first dispose in checkAppUpdate or onDestroy does
     * nothing; it holds only the latest check subscription.
     */
    private var checkAppUpdateDisposable: Disposable = Disposables.disposed()

    @JvmStatic
    fun onCreate() {
        // The emptiness check runs first so an empty name is never parsed; versions compare
        // semantically, so running 1.10.0 against a stored 1.9.0 counts as reached.
        if (
            preferenceHelper.getAppVersionNameToUpdate().isNotEmpty() &&
            telegramGateway.appVersionName.toVersion() >= preferenceHelper.getAppVersionNameToUpdate().toVersion()
        ) {
            // clearDownload is false here, so a downloaded file and the hide preferences are kept.
            resetAppUpdate(clearDownload = false)
            if (StorageGateway.isLogsEnabled) Timber.d("[App Update] Reset status prefs")
        }

        checkAppUpdate()
    }

    @JvmStatic
    fun getAppUpdateDownloadUrl() = appConfigPreferenceHelper.directAppUpdateUrl

    @JvmStatic
    fun onDestroy() {
        checkAppUpdateDisposable.dispose()
    }

    @JvmStatic
    fun checkAppUpdate() {
        // Disposing the previous subscription first means an earlier, still running check never
        // delivers its result after a newer one starts.
        checkAppUpdateDisposable.dispose()
        checkAppUpdateDisposable = appUpdateInteractor.checkAppUpdate()
            .observeOn(schedulersProvider.ui())
            .subscribe({
                // Only Result.Success is acted on; any other Result leaves the stored state
                // untouched.
                when (it) {
                    is Result.Success<*> -> {
                        val appUpdate = it.data as AppUpdate

                        // A newer offered version restarts the hide progression so the panel
                        // reappears, unless it already reached LAST; for example, stored 2.0.0 and
                        // received 2.1.0 at a middle step resets it.
                        if (
                            preferenceHelper.getAppVersionNameToUpdate().isNotEmpty() &&
                            appUpdate.versionName.toVersion() > preferenceHelper.getAppVersionNameToUpdate().toVersion() &&
                            preferenceHelper.lastAppUpdateHiddenDelayType != AppUpdateHiddenDelayType.LAST
                        ) {
                            if (StorageGateway.isLogsEnabled) Timber.d("[App Update] Reset last hidden preferences")
                            preferenceHelper.resetLastAppUpdateHiddenPreferences()
                        }

                        if (StorageGateway.isLogsEnabled) Timber.d("[App Update] Status received | appUpdate: $appUpdate")

                        preferenceHelper.setAppVersionNameToUpdate(appUpdate.versionName)
                        // Beta builds never store the force flag, and isForceAppUpdateRequired
                        // also checks isBetaEdition.
                        if (!isBetaEdition) {
                            preferenceHelper.setForceAppUpdateRequired(appUpdate.isForceRequired)
                        }
                        NotificationCenter.getGlobalInstance()
                            .postNotificationName(NotificationCenter.appUpdateAvailable)
                    }
                }
            }, {
                timberErr(it)
            })
    }

    @JvmStatic
    fun onHideMainPanel() {
        (AppUpdateHiddenDelayType.next(preferenceHelper.lastAppUpdateHiddenDelayType) ?: return).let { newHiddenDelayType ->
            preferenceHelper.lastAppUpdateHiddenDelayType = newHiddenDelayType
            preferenceHelper.lastAppUpdateHiddenTime = now()

            AnalyticsManager.trackEvent(AnalyticsEvent.AppUpdateSoftClosed(step = newHiddenDelayType.ordinal + 1))
        }
    }

    @JvmStatic
    fun onClickMainPanel() {
        AnalyticsManager.trackEvent(AnalyticsEvent.AppUpdateSoftClicked)
    }

    /**
     * An empty stored name becomes null, which isAppUpdateAvailable reads as no update.
     */
    @JvmStatic
    fun getAppVersionToUpdate() = preferenceHelper.getAppVersionNameToUpdate()
        .takeIf { it.isNotEmpty() }

    @JvmStatic
    fun isAppUpdateAvailable() = getAppVersionToUpdate() != null

    @JvmStatic
    fun shouldShowMainPanel(): Boolean {
        if (!isAppUpdateAvailable()) return false

        val update = preferenceHelper.lastAppUpdateHiddenDelayType
        val time = preferenceHelper.lastAppUpdateHiddenTime

        // Shown if never hidden, if no hide time was stored, or once isDaysAgo reports the current
        // type's additionalDaysCount days since the hide time.
        return update == AppUpdateHiddenDelayType.NOT_HIDDEN || time == 0L
            || isDaysAgo(update.additionalDaysCount.toLong(), time)
    }

    @JvmStatic
    fun canHideMainPanel() = preferenceHelper.lastAppUpdateHiddenDelayType != AppUpdateHiddenDelayType.LAST

    @JvmStatic
    fun isForceAppUpdateRequired() = !isBetaEdition &&
        isAppUpdateAvailable() && preferenceHelper.isForceAppUpdateRequired()

    @JvmStatic
    fun openRuStorePage(activity: Activity) {
        // A failure is only reported to Sentry; the caller gets no result.
        appReviewManager.openRuStorePage(activity)
            .onFailure {
                SentryHelper.captureIssue(
                    type = "app_update_store_open_failed",
                    message = "Neither RuStore nor its web page could be opened for the update",
                    throwable = it,
                )
            }
    }

    @JvmStatic
    fun resetAppUpdate(clearDownload: Boolean) {
        // Store-updated builds only reset the hide preferences; other builds cancel the direct
        // download and delete its cached apk file.
        if (clearDownload) {
            if (isUpdatedByStore) {
                preferenceHelper.resetLastAppUpdateHiddenPreferences()
            } else {
                ImageLoader.getInstance().cancelLoadHttpFile(getAppUpdateDownloadUrl())
                ImageLoader.getHttpFilePath(getAppUpdateDownloadUrl(), "apk").delete()
            }
        }

        // An empty name makes isAppUpdateAvailable false, which also turns off
        // isForceAppUpdateRequired.
        preferenceHelper.setAppVersionNameToUpdate("")
        preferenceHelper.setForceAppUpdateRequired(false)
        // Posting lets listeners refresh their update UI after the state is cleared.
        NotificationCenter.getGlobalInstance()
            .postNotificationName(NotificationCenter.appUpdateAvailable)
    }

}
