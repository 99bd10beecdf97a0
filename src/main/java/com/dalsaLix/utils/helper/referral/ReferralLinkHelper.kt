package com.dalsaLix.utils.helper.referral

import android.app.Activity
import android.content.Intent
import com.dalsaLix.fork.extensions.userConfig
import com.dalsaLix.fork.ui.dialog.AppShareSheet
import com.dalsaLix.storage.data.network.model.error.ErrorModel
import com.dalsaLix.storage.domain.interactor.referral.ReferralInteractor
import com.dalsaLix.storage.domain.manager.auth.AuthManager
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.storage.AppConfigPreferenceHelper
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.debug.SentryHelper
import com.dalsaLix.utils.helper.AuthHelper
import io.reactivex.Single
import io.sentry.SentryLevel
import java.util.concurrent.TimeUnit
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.ContactsController
import org.telegram.messenger.FileLog
import org.telegram.messenger.LocaleController
import org.telegram.messenger.UserConfig
import org.telegram.ui.ActionBar.AlertDialog
import org.telegram.ui.ActionBar.BaseFragment

object ReferralLinkHelper : KoinComponent {

    private val referralInteractor: ReferralInteractor by inject()
    private val appConfigPreferenceHelper: AppConfigPreferenceHelper by inject()
    private val authManager: AuthManager by inject()
    private val schedulersProvider: SchedulersProvider by inject()
    private val taggedTimber = TaggedTimber(TAG)

    // One request at a time, shared by every caller waiting for the link.
    private var linkRequest: Single<*>? = null

    // Switched by the app config.
    @JvmStatic
    fun isEnabled(): Boolean =
        appConfigPreferenceHelper.isInviteFriendEnabled

    @JvmStatic
    fun getLink(account: Int): String? {
        // When this is disabled there is no link, even if one is cached, and getDownloadLink
        // returns the fixed download URL.
        if (isEnabled().not()) return null
        return referralInteractor.getCachedMyLink(account.userConfig().clientUserId)
    }

    @JvmStatic
    fun getDownloadLink(account: Int): String {
        return getLink(account) ?: "https://download.example/dl"
    }

    // Replaces the store links in a share text with the user's invite link.
    @JvmStatic
    fun withLink(text: String, account: Int): String {
        val link = getLink(account) ?: return text
        val substituted = InviteTextLink.replaceStoreLinks(text, link)

        // An unchanged text means no store link was found, and the original text is returned as it
        // is.
        if (substituted == text) {
            // The text has no store link to replace.
            SentryHelper.captureIssue(
                "referral_link_not_in_share_text",
                "A share text has no store links for the invite link to replace",
                mapOf("language" to LocaleController.getInstance().currentLocaleInfo?.shortName.orEmpty()),
                level = SentryLevel.WARNING
            )
        }

        return substituted
    }

    // Whether the link has to be fetched before an invite from this account.
    @JvmStatic
    fun isLinkMissing(account: Int): Boolean {
        // Links are fetched only for the selected account, so other accounts never wait for one.
        if (isEnabled().not() || account != UserConfig.selectedAccount) return false

        val config = account.userConfig()
        val currentUserId = config.clientUserId

        // No sense asking for a link for someone who cannot get one anyway
        if (config.isClientActivated().not()) return false
        if (AuthHelper.isAuthProcessing()) return false

        // Only for the user of the active session
        val user = authManager.getUser() ?: return false
        if (user.id != currentUserId) return false

        // Only a null cached link triggers a fetch.
        return referralInteractor.getCachedMyLink(currentUserId) == null
    }

    // If there is no link, fetches it first, waiting for it no longer than 10 seconds.
    // The action runs either way; invites tapped meanwhile share one request.
    @JvmStatic
    fun loadLink(activity: Activity, account: Int, action: Runnable) {
        // When no fetch is needed, the action runs at once on the caller's thread and no dialog is
        // created.
        if (isLinkMissing(account).not()) {
            action.run()
            return
        }

        // A pending request is reused, and cache() replays its one result to every subscriber.
        // doFinally clears it when the request ends, so the next call starts a fresh one. After 10
        // seconds the timeout turns a silent server into an error.
        val request = linkRequest ?: referralInteractor.getMyLink()
            .firstOrError()
            .timeout(10L, TimeUnit.SECONDS, schedulersProvider.computation())
            .observeOn(schedulersProvider.ui())
            .doOnSuccess { result ->
                if (result is Result.Success && StorageGateway.isLogsEnabled()) {
                    // A Result.Error still counts as an answer: it is reported here, and the
                    // action below runs anyway.
                    taggedTimber.timber.d("${taggedTimber.tagPrefix} link received")
                } else if (result is Result.Error) {
                    reportFailure(result.error)
                }
            }
            .doOnError {
                if (StorageGateway.isLogsEnabled()) {
                    taggedTimber.timber.w("${taggedTimber.tagPrefix} getMyLink not answered, the usual link goes: $it")
                }
            }
            .doFinally { linkRequest = null }
            .cache()
            .also { linkRequest = it }

        // The dialog cannot be cancelled, so it stays until the request answers or times out.
        val dialog = AlertDialog(activity, 3).apply {
            setCanCancel(false)
        }

        // The action runs only if the activity is still alive
        request.subscribe(
            {
                // Success and error are handled alike, so the action runs with or without a link.
                dialog.dismiss()
                activity.runIfAlive(action)
            },
            {
                dialog.dismiss()
                activity.runIfAlive(action)
            }
        )
        // Not shown at all if the request finishes before the delay
        dialog.showDelayed(500L)
    }

    @JvmStatic
    fun showShareSheet(fragment: BaseFragment) {
        val activity = fragment.parentActivity ?: return
        fragment.showDialog(
            AppShareSheet(
                context = activity,
                resourcesProvider = fragment.resourceProvider
            )
        )
    }

    // Loads the link first, then sends the invite text by SMS.
    @JvmStatic
    fun sendInviteSms(activity: Activity?, intent: Intent, inviteType: Int, account: Int) {
        if (activity == null) return

        loadLink(activity, account) {
            try {
                intent.putExtra(
                    "sms_body",
                    ContactsController.getInstance(account).getInviteText(inviteType)
                )
                activity.startActivityForResult(intent, 500)
            } catch (e: Exception) {
                // A failure to start the SMS activity is logged, not thrown.
                FileLog.e(e)
            }
        }
    }

    /**
     * Every failure is logged. Only FINAL and UNEXPECTED failures reach Sentry, and only for a
     * signed-in user outside sign-in.
     */
    fun reportFailure(error: ErrorModel) {
        val failure = ReferralFailure.of(error)
        val apiCode = error.apiCode()

        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.w("${taggedTimber.tagPrefix} getMyLink failed | failure: $failure, status: ${error.status}, api code: $apiCode")
        }

        if (failure == ReferralFailure.TRANSIENT) return
        // Nothing is reported while signing in or when signed out
        if (AuthHelper.isAuthProcessing() || authManager.isAuthorized().not()) return

        SentryHelper.captureIssue(
            "referral_my_link_failed",
            "getMyLink failed: $failure",
            mapOf(
                "api_code" to (apiCode ?: "none"),
                "error_status" to error.status.toString()
            ),
            error.originThrowable
        )
    }

    private fun Activity.runIfAlive(runnable: Runnable) {
        // A finishing or destroyed activity drops the action.
        if (isFinishing.not() && isDestroyed.not()) runnable.run()
    }

    private const val TAG = "ReferralLink"
}
