/*
 * Caches the WebView user agent in preferences so later reads need no WebView. Warm-up is
 * scheduled once per instance, moved to the main thread, run at the activity's first pre-draw, and
 * reads the agent from a short-lived WebView. The cache is refreshed only when no agent is stored
 * or the key built from the WebView package, version code and build fingerprint has changed. Each
 * platform call comes in as a function parameter, which the secondary constructor fills with the
 * real ones.
 */
package com.dalsaLix.storage.data.utils.system

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.WebView
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

class UserAgentProvider(
    private val preferenceHelper: PreferenceHelper,
    private val isMainProcessChecker: () -> Boolean,
    private val isMainThreadChecker: () -> Boolean,
    private val preDrawScheduler: (Activity, Runnable) -> Unit,
    private val mainThreadPoster: (Activity, Runnable) -> Unit,
    private val userAgentReader: (Activity) -> String?,
    private val webViewVersionKeyReader: () -> String?
) {

    constructor(
        context: Context,
        preferenceHelper: PreferenceHelper
    ) : this(
        preferenceHelper = preferenceHelper,
        isMainProcessChecker = { isMainProcess(context) },
        isMainThreadChecker = { Looper.myLooper() == Looper.getMainLooper() },
        preDrawScheduler = ::scheduleOnFirstPreDraw,
        mainThreadPoster = { activity, action -> activity.window.decorView.post(action) },
        userAgentReader = ::readUserAgentFromWebView,
        webViewVersionKeyReader = ::readWebViewVersionKey
    )

    private val isWarmUpScheduled = AtomicBoolean(false)

    fun getUserAgent(): String? {
        // Blank cached values count as missing, so callers get null rather than "".
        return preferenceHelper.cachedWebViewUserAgent?.takeIf { it.isNotBlank() }
    }

    fun scheduleWarmUpIfNeeded(activity: Activity) {
        // Other processes of the app never warm up.
        if (!isMainProcessChecker()) return
        // The flag is never reset, so later activities do not schedule again even if this attempt
        // returns early.
        if (!isWarmUpScheduled.compareAndSet(false, true)) return

        scheduleWarmUp(activity)
    }

    private fun scheduleWarmUp(activity: Activity) {
        // Reposts itself through the activity's decor view until it runs on the main thread, then
        // registers the pre-draw callback there.
        if (!isMainThreadChecker()) {
            mainThreadPoster(activity) {
                scheduleWarmUp(activity)
            }
            return
        }

        preDrawScheduler(activity) {
            warmUp(activity)
        }
    }

    private fun warmUp(activity: Activity) {
        // Checks are repeated because the activity may have finished between scheduling and the
        // first draw.
        if (!isMainProcessChecker()) return
        if (!isMainThreadChecker()) return
        if (activity.isFinishing || activity.isDestroyed) return

        val currentVersionKey = webViewVersionKeyReader()
        // Skips the WebView when the current key equals the stored one and an agent is cached; a
        // null key, below API 26 or after an error, always forces a read.
        if (currentVersionKey != null &&
            getUserAgent() != null &&
            currentVersionKey == preferenceHelper.cachedWebViewUserAgentVersionKey
        ) {
            return
        }

        // A null or blank agent leaves both preferences unchanged.
        userAgentReader(activity)?.takeIf { it.isNotBlank() }?.let { userAgent ->
            preferenceHelper.cachedWebViewUserAgent = userAgent
            // The key is saved even when null, so a later warm-up reads the agent again.
            preferenceHelper.cachedWebViewUserAgentVersionKey = currentVersionKey
        }
    }

    companion object {

        @Suppress("DEPRECATION")
        private fun isMainProcess(context: Context): Boolean {
            // API 28 and up reads the process name directly; older versions match this pid among
            // running app processes, and a failed lookup counts as not main.
            val processName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Application.getProcessName()
            } else {
                val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                val pid = android.os.Process.myPid()
                activityManager?.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName
            }

            return processName == context.packageName
        }

        internal fun scheduleOnFirstPreDraw(activity: Activity, runnable: Runnable) {
            val view = activity.findViewById<View?>(android.R.id.content) ?: activity.window.decorView

            view.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    val observer = view.viewTreeObserver
                    // The listener removes itself before running, so the runnable fires on one
                    // pre-draw only; returning true lets that frame draw.
                    if (observer.isAlive) {
                        observer.removeOnPreDrawListener(this)
                    } else {
                        view.viewTreeObserver.removeOnPreDrawListener(this)
                    }

                    runnable.run()
                    return true
                }
            })
        }

        private fun readWebViewVersionKey(): String? {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null

            return try {
                val packageInfo = WebView.getCurrentWebViewPackage() ?: return null
                val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    packageInfo.longVersionCode
                } else {
                    packageInfo.versionCode.toLong()
                }

                "${packageInfo.packageName}:$versionCode|${Build.FINGERPRINT}"
            } catch (throwable: Throwable) {
                Timber.w(throwable, "Failed to read WebView package version")
                null
            }
        }

        private fun readUserAgentFromWebView(activity: Activity): String? {
            return try {
                val webView = WebView(activity)
                try {
                    webView.settings.userAgentString
                } finally {
                    // Destroying in finally releases the WebView even when reading its settings
                    // throws.
                    webView.destroy()
                }
            } catch (throwable: Throwable) {
                Timber.e(throwable, "Failed to warm up WebView user agent")
                null
            }
        }
    }
}
