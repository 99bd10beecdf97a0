package com.dalsaLix.utils.helper.referral

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.SystemClock

import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.storage.AppConfigPreferenceHelper
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.debug.SentryHelper

import io.sentry.SentryLevel

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.ApplicationLoader
import org.telegram.messenger.FileLog
import org.telegram.messenger.LocaleController
import org.telegram.messenger.R
import org.telegram.messenger.Utilities
import org.telegram.messenger.browser.Browser
import org.telegram.messenger.support.customtabsclient.shared.CustomTabsHelper
import org.telegram.ui.ActionBar.AlertDialog
import org.telegram.ui.ActionBar.Theme

object TelegramLinkHelper : KoinComponent {

    private val appConfigPreferenceHelper by inject<AppConfigPreferenceHelper>()
    private val taggedTimber = TaggedTimber("TelegramLink")
    private val isEnabled: Boolean
        get() = appConfigPreferenceHelper.isTelegramLinksEnabled

    private fun logDebug(message: String) {
        // Logging happens only when logs are enabled in StorageGateway.
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} $message")
        }
    }

    private fun logWarning(message: String) {
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.w("${taggedTimber.tagPrefix} $message")
        }
    }

    /** Whether the flag is on and the link, on a Telegram host, has a t.me form. */
    @JvmStatic
    fun isTelegramLink(uri: Uri?): Boolean {
        // Host and flag checks come before the link is parsed.
        if (uri == null || !TelegramLinkParser.isTelegramHost(uri.host) || !isEnabled) return false
        return TelegramLinkParser.toTelegramLink(uri.toString()) != null
    }

    /** Whether the link targets one of the Telegram hosts. */
    @JvmStatic
    fun isOnTelegramHost(link: String?): Boolean {
        if (link == null) return false
        return TelegramLinkParser.isTelegramHost(Uri.parse(link).host)
    }

    /**
     * Rewrites an incoming intent when it carries a link on a Telegram host.
     *
     * @param isReplay true when the intent is a replay of an earlier one
     *
     * @return true when the link was consumed here: opened in a browser, or skipped
     * as a replay. false when the intent is left to the normal handling, its data
     * rewritten to the t.me link when it has one and the flag is on.
     */
    @JvmStatic
    fun handleIntent(activity: Activity, intent: Intent, isReplay: Boolean): Boolean {
        val data = intent.data ?: return false
        if (intent.action != Intent.ACTION_VIEW) return false

        val host = data.host
        if (!TelegramLinkParser.isTelegramHost(host)) return false

        // A replay, or an intent relaunched from history, was already handled once.
        val isRepost = isReplay ||
            (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0

        // With the flag off, a link that has a t.me form still falls through to the browser path
        // below.
        TelegramLinkParser.toTelegramLink(data.toString())?.takeIf { isEnabled }?.let { link ->
            logDebug("link opened as its t.me link")

            // Only the first delivery is tracked, so replays do not count twice.
            if (!isRepost) {
                AnalyticsManager.trackEvent(
                    AnalyticsEvent.TelegramLinkOpened(source = linkOpenSource(intent), outcome = "app")
                )
            }

            // Returning false with the rewritten data lets the normal handling open it as a t.me
            // link.
            intent.data = Uri.parse(link)
            return false
        }

        // A replay without a t.me form is consumed without opening anything, so a browser is not
        // launched twice.
        if (isRepost) {
            logDebug("unsupported link replayed, skipped")
            return true
        }

        val sourceType = linkOpenSource(intent)

        // A link handed to a browser that comes straight back would loop,
        // so it is opened in the in-app browser instead.
        if (isBounce(data.toString(), sourceType)) {
            logWarning("unsupported link came straight back from the browser, opened in the app")

            SentryHelper.captureIssue(
                "telegram_link_browser_bounce",
                "A browser handed an unsupported Telegram link back to the app",
                mapOf("sender" to (activity.referrer?.host ?: "")),
                level = SentryLevel.WARNING
            )

            openInAppBrowser(activity, data.toString())
            return true
        }

        logDebug("link handed to the browser | source: $sourceType, Telegram links enabled: $isEnabled")

        // Only app links are tracked here.
        if (sourceType == "app_link") {
            AnalyticsManager.trackEvent(
                AnalyticsEvent.TelegramLinkOpened(source = sourceType, outcome = "browser")
            )

            // An app link reaching the app with the flag off is reported, since the component
            // should then not be claiming the hosts.
            if (!isEnabled) {
                SentryHelper.captureIssue(
                    "telegram_link_claimed_while_off",
                    "An App Link on our Telegram hosts reached the app with the flag off",
                    mapOf("sender" to (activity.referrer?.host ?: "")),
                    level = SentryLevel.WARNING
                )
            }
        }

        openInBrowser(activity, data)
        return true
    }

    /**
     * Shows a dialog to copy either the shared form of [link] or the link itself.
     *
     * @return true when the dialog was shown, false when the caller copies the link itself
     */
    @JvmStatic
    fun showCopyChoice(
        context: Context?,
        resourcesProvider: Theme.ResourcesProvider?,
        link: String?,
        source: String,
        onCopyLink: Runnable?
    ): Boolean {
        val shared = TelegramLinkParser.toSharedLink(link)
        if (context == null || link == null || shared == null || !isEnabled) return false

        // The shared form must stay at index 0, because the tracked type is "imem" only for index
        // 0.
        val links = arrayOf(shared, link)
        AlertDialog.Builder(context, resourcesProvider)
            .setTitle(LocaleController.getString(R.string.CopyLink))
            .setItems(links.map { it.substringAfter("://") }.toTypedArray()) { _, index ->
                AndroidUtilities.addToClipboard(links[index])

                AnalyticsManager.trackEvent(
                    AnalyticsEvent.TelegramLinkCopied(
                        source = source,
                        type = if (index == 0) "imem" else "t_me",
                        choice = true
                    )
                )

                onCopyLink?.run()
            }
            .show()
        return true
    }

    /**
     * Rewrites a t.me link before it is copied: its shared form when the flag is on,
     * the link itself otherwise.
     */
    @JvmStatic
    fun onLinkCopied(link: String?, source: String): String? {
        if (!TelegramLinkParser.isTelegramMeLink(link)) return link

        val shared = TelegramLinkParser.toSharedLink(link)
        // The flag is read once, so the tracked type and the returned link agree even if the
        // preference changes between reads.
        val enabled = isEnabled
        AnalyticsManager.trackEvent(AnalyticsEvent.TelegramLinkCopied(source = source, type = typeOf(shared, enabled)))

        return shared?.takeIf { enabled } ?: link
    }

    /** Rewrites a shared message like [onLinkCopied] does, tracking the outcome. */
    @JvmStatic
    fun onLinkShared(text: String?, source: String): String? {
        text ?: return null

        // The link is the part after the last space or line break.
        val urlStart = text.lastIndexOfAny(charArrayOf(' ', '\n')) + 1
        val link = text.substring(urlStart)
        if (!TelegramLinkParser.isTelegramMeLink(link)) return text

        val shared = TelegramLinkParser.toSharedLink(link)
        val enabled = isEnabled
        AnalyticsManager.trackEvent(
            AnalyticsEvent.TelegramLinkShared(source = source, type = typeOf(shared, enabled))
        )

        // The prefix keeps its trailing separator; only the link part is replaced.
        return text.substring(0, urlStart) + (shared?.takeIf { enabled } ?: link)
    }

    /**
     * "other" means there is no shared form, whatever the flag says.
     */
    private fun typeOf(shared: String?, enabled: Boolean) = when {
        shared == null -> "other"
        enabled -> "imem"
        else -> "t_me"
    }

    /** The link to show: its shared form when the flag is on. */
    @JvmStatic
    fun toShownLink(link: String?): String? {
        if (!isEnabled) return link
        return TelegramLinkParser.toSharedLink(link) ?: link
    }

    /** Whether the copy-link dialog offers the shared link, without tracking. */
    @JvmStatic
    fun isCopyChoiceEnabled(): Boolean = isEnabled

    /** The link last handed to a browser, and when - to spot one coming straight back. */
    private var lastLinkToBrowser: String? = null
    /**
     * Starts with no link, so the first call is never a bounce.
     */
    private var lastLinkToBrowserAtMs = 0L

    /**
     * A link arriving again within this window, after being handed to a browser,
     * means the browser gave it back.
     */
    private const val BROWSER_BOUNCE_WINDOW_MS = 5_000L

    /**
     * Only app links count as bounces. With the window at 5 000 ms, a link handed over at 1 000 ms
     * and back at 3 000 ms (2 000 < 5 000) is a bounce. At 7 000 ms it is not.
     */
    private fun isBounce(link: String, sourceType: String): Boolean {
        // elapsedRealtime is monotonic, so wall-clock changes cannot fake or hide a bounce.
        val now = SystemClock.elapsedRealtime()
        val returned = sourceType == "app_link" &&
            link == lastLinkToBrowser &&
            now - lastLinkToBrowserAtMs < BROWSER_BOUNCE_WINDOW_MS

        // A bounce clears the record, so a third arrival of the same link goes to the browser
        // again rather than always to the in-app one.
        lastLinkToBrowser = if (returned) null else link
        // The time is updated on every call, even when the link is not sent to a browser.
        lastLinkToBrowserAtMs = now
        return returned
    }

    /** Enables the component claiming the Telegram hosts, or resets it to its default state. */
    @JvmStatic
    fun syncLinkClaim() {
        // The PackageManager calls run on the global queue, not on the caller's thread.
        Utilities.globalQueue.postRunnable {
            try {
                val application = ApplicationLoader.applicationContext
                val component = ComponentName(
                    application.packageName,
                    "com.dalsaLix.ui.TelegramLinkActivity"
                )
                val manager = application.packageManager
                val enabled = isEnabled
                // DEFAULT and DISABLED both count as unclaimed, because only ENABLED is compared.
                val claimed = manager.getComponentEnabledSetting(component) ==
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                // Nothing is written when the state already matches.
                if (claimed == enabled) return@postRunnable

                // Turning off resets the component to its manifest default rather than forcing it
                // disabled.
                manager.setComponentEnabledSetting(
                    component,
                    if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    else PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                    PackageManager.DONT_KILL_APP
                )
                logDebug("hosts claimed: $enabled")
            } catch (ex: Exception) {
                // On failure the claim stays as it was; a later call retries.
                FileLog.e(ex)
            }
        }
    }

    /**
     * For links on a Telegram host, pins the Custom Tabs intent to the browser package
     * and marks this app as its caller.
     */
    @JvmStatic
    fun keepInBrowser(context: Context, customTabIntent: Intent, uri: Uri) {
        if (!TelegramLinkParser.isTelegramHost(uri.host)) return

        // Without a Custom Tabs package the intent is left unpinned.
        CustomTabsHelper.getPackageNameToUse(context)?.let(customTabIntent::setPackage)
        // The Browser.EXTRA_APPLICATION_ID key names this app as the caller.
        customTabIntent.putExtra("com.android.browser.application_id", context.packageName)
    }

    /** Tracks a link on a Telegram host opened outside the in-app browser. */
    @JvmStatic
    fun onUrlOpened(uri: Uri, inAppBrowser: Boolean) {
        if (!inAppBrowser && TelegramLinkParser.isTelegramHost(uri.host)) {
            AnalyticsManager.trackEvent(
                AnalyticsEvent.TelegramLinkOpened(source = "in_app", outcome = "browser")
            )
        }
    }

    private fun openInAppBrowser(activity: Activity, link: String) {
        // A report is sent only when no browser, in-app included, opened the link.
        if (!Browser.openInTelegramBrowser(activity, link, null)) {
            logWarning("no browser to open an unsupported link in")

            SentryHelper.captureIssue(
                "telegram_link_not_opened",
                "No browser, in-app one included, opened a link on our Telegram hosts",
                level = SentryLevel.WARNING
            )
        }
    }

    private fun openInBrowser(activity: Activity, uri: Uri) {
        // The selector limits resolution to apps handling plain http links, i.e. browsers.
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            selector = Intent(Intent.ACTION_VIEW, Uri.parse("http://"))
                .addCategory(Intent.CATEGORY_BROWSABLE)
        }

        try {
            activity.startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            FileLog.e(ex, false)
            // With no browser to resolve, the link falls back to the in-app browser.
            openInAppBrowser(activity, uri.toString())
        }
    }
}
