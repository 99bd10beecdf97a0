/*
 * Wraps Sentry error reporting: init decides once whether reporting is on, from a per-environment
 * preference, and starts Sentry with most personal-data collection turned off. Reports and user
 * changes made before that decision are parked and then replayed or discarded by init; after it,
 * calls go straight to the send path. Each send passes a 60-second per-signature throttle and a
 * per-minute cap, with separate caps for exceptions and issues. stateLock orders the init decision
 * against setUser, clearUser and disable calls from other threads, and disable also shuts down a
 * Sentry that init has already started.
 */
package com.dalsaLix.utils.debug

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.dalsaLix.storage.data.utils.concurrent.PendingCalls
import com.dalsaLix.storage.domain.model.common.Environment
import io.sentry.Breadcrumb
import io.sentry.KeyValueCollectionBehavior
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.android.core.SentryAndroid
import io.sentry.protocol.Message
import io.sentry.protocol.User
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import org.telegram.messenger.BuildVars
import org.telegram.messenger.FileLog
import org.telegram.ui.Components.ForegroundDetector

object SentryHelper {

    /**
     * True only while Sentry is running. Fast paths read it without the lock; it is written only
     * under stateLock.
     */
    private val initialized = AtomicBoolean(false)

    // Captures and issues arriving before init are parked, then flushed at init.
    private val earlyCaptures = PendingCalls(5)
    /**
     * The number drain() returns is reported as the count of parked calls that did not fit.
     */
    private val earlyIssues = PendingCalls(5)

    // Like earlyIssues, but never dropped when Sentry resolves as off.
    private val afterInit = PendingCalls(10)

    // Serializes init decision vs. setUser/disable calls arriving from other threads.
    private val stateLock = Any()
    /**
     * Guarded by stateLock: once true, applyUser stops parking users and init has already read
     * disabledByConfig.
     */
    private var initDecided = false
    private var disabledByConfig = false

    // User set before init; applied at init if Sentry ends up enabled.
    private var userSetBeforeInit = false
    /**
     * A null here while userSetBeforeInit is true means clearUser ran before init, so init applies
     * a null user.
     */
    private var userBeforeInit: User? = null

    /**
     * Exceptions and issues have separate caps, so a burst of one kind cannot use up the other's
     * budget of 10 per minute.
     */
    private val throwableRateLimiter = RateLimiter(10)
    private val issueRateLimiter = RateLimiter(10)
    /**
     * Access-ordered map that drops its least recently used entry past 200 signatures. Lookups in
     * isSignatureThrottled also refresh an entry's position. Callers synchronize on the map
     * itself.
     */
    private val lastSentBySignature = object : LinkedHashMap<String, Long>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Long>): Boolean = size > 200
    }

    @JvmStatic
    fun init(app: Application) {
        val dsn = "https://SENTRY_PUBLIC_KEY@sentry.example/SENTRY_PROJECT_ID"
        // Reporting stays off unless the stored flag is true; the flag defaults to false when
        // unset or unreadable.
        val enabled = dsn.isNotEmpty() && dsn != "null" &&
            readBoolean(app, "sentry_enabled", defaultValue = false)

        // When off, Sentry is never started, but the decision below is still recorded so parked
        // work gets settled.
        if (enabled) {
            SentryAndroid.init(app) { options ->
                options.dsn = dsn
                options.environment =
                    BuildVars.getBuildType()?.name?.lowercase(Locale.ROOT) ?: "unknown"
                options.isDebug = BuildVars.DEBUG_VERSION

                val tracesSampleRate =
                    readFloat(app, "sentry_traces_sample_rate", defaultValue = 0f)
                // Zero or negative leaves Sentry's own tracing default in place.
                if (tracesSampleRate > 0f) {
                    options.tracesSampleRate = tracesSampleRate.toDouble()
                }

                // Mark the app's own packages as in-app.
                options.addInAppInclude("org.telegram.")
                options.addInAppInclude("com.dalsaLix.")

                // Don't send anything sensitive to Sentry.
                options.dataCollection.userInfo = false
                options.dataCollection.cookies = KeyValueCollectionBehavior.off()
                options.dataCollection.urlQueryParams = KeyValueCollectionBehavior.off()
                options.dataCollection.httpHeaders.request = KeyValueCollectionBehavior.off()
                options.dataCollection.httpHeaders.response = KeyValueCollectionBehavior.off()
                options.dataCollection.httpBodies = emptySet()
                options.dataCollection.databaseQueryData = false
                options.dataCollection.filePaths = false
                options.dataCollection.graphql.document = false
                options.dataCollection.graphql.variables = false
                options.isAttachScreenshot = false
                options.isAttachViewHierarchy = false
                options.isEnableUserInteractionTracing = false

                // Enrich ANR reports with exit info tags; send the event untagged if tagging fails.
                options.setBeforeSend { event, hint ->
                    try {
                        AnrExitInfoTagger.tag(app, event, hint)
                    } catch (e: Throwable) {
                        Log.w("SentryHelper", "ANR exit info tags skipped", e)
                        event.setTag("anr_tagging_error", e.javaClass.simpleName)
                    }
                    // The event is returned in every case, so a tagging failure never drops the
                    // report.
                    event
                }
            }
            Sentry.configureScope { scope ->
                val edition = BuildVars.getAppEdition()?.name?.lowercase(Locale.ROOT) ?: "unknown"
                scope.setTag("edition", edition)
            }
        }

        val isAlive: Boolean
        // Deciding under the lock means a concurrent setUser either parked its user before this
        // point, and it is applied here, or runs afterwards and sees initialized.
        synchronized(stateLock) {
            isAlive = enabled && !disabledByConfig
            initialized.set(isAlive)
            initDecided = true
            if (isAlive && userSetBeforeInit) {
                // The parked user is applied only when alive, and it is cleared in either case.
                Sentry.setUser(userBeforeInit)
            }
            userBeforeInit = null
        }

        // Sentry was started but got disabled meanwhile; shut it down.
        if (enabled && !isAlive) Sentry.close()

        // drain runs each parked lambda; when not alive, the lambda skips the call, so parked
        // reports are discarded.
        val droppedCaptures = earlyCaptures.drain { if (isAlive) runSafely(it as () -> Unit) }
        val droppedIssues = earlyIssues.drain { if (isAlive) runSafely(it as () -> Unit) }
        if (isAlive && droppedCaptures + droppedIssues > 0) {
            // Example: dropped counts of 2 and 0 send one WARNING event tagged captures=2 and
            // issues=0. It skips the issue cap but still passes the signature throttle.
            sendIssue(
                type = "sentry_early_reports_dropped",
                message = "Reports made before Sentry started did not fit in their buffers",
                tags = mapOf(
                    "captures" to droppedCaptures.toString(),
                    "issues" to droppedIssues.toString(),
                ),
                throwable = null,
                level = SentryLevel.WARNING,
                rateLimited = false
            )
        }

        // Work needing the init outcome itself: runs now whether Sentry is alive or not.
        val droppedTasks = afterInit.drain { runSafely((it as Runnable)::run) }
        if (droppedTasks > 0) {
            FileLog.w("SentryHelper: $droppedTasks tasks waiting for the init did not fit and were skipped")
        }
    }

    // Runs the task once the init outcome is known, or right away if it already is.
    @JvmStatic
    fun runWhenReady(task: Runnable) {
        // Once the outcome is settled, the task runs right away on the caller's thread.
        if (!afterInit.deferIfUnsettled(task)) task.run()
    }

    @JvmStatic
    fun capture(t: Throwable) {
        // If the buffer settles between this check and the defer, deferIfUnsettled returns false
        // and the call falls through to the live path.
        if (!initialized.get() && !earlyCaptures.isSettled) {
            val signature = signatureOf(t)
            if (earlyCaptures.deferIfUnsettled({ sendCapture(t, signature) }, signature)) return
        }
        // Reached when reporting is off, or when init is settling but initialized is not yet set.
        // The report is then dropped silently.
        if (!initialized.get()) return
        sendCapture(t, signatureOf(t))
    }

    // Throttling is checked when the report is sent, not when it is queued,
    // since a report parked before init is sent later.
    private fun sendCapture(t: Throwable, signature: String) {
        // The cheap read-only check rejects recent duplicates before they use a rate-limit slot.
        // The claim below then settles races between threads.
        if (isSignatureThrottled(signature)) return
        if (!throwableRateLimiter.tryAcquire()) return
        if (!tryMarkSignatureSent(signature)) return
        Sentry.captureException(t)
    }

    // Tag telling whether the app is in the foreground.
    fun foregroundTag(): Pair<String, String> {
        // A missing detector yields "false".
        val foreground = ForegroundDetector.getInstance()?.isForeground == true
        return "foreground" to foreground.toString()
    }

    // Reports a handled problem as a Sentry event grouped by its type.
    @JvmStatic
    @JvmOverloads
    fun captureIssue(
        type: String,
        message: String,
        tags: Map<String, String> = emptyMap(),
        throwable: Throwable? = null,
        level: SentryLevel = SentryLevel.ERROR,
    ) {
        if (!initialized.get() && !earlyIssues.isSettled) {
            // Same as in capture(): throttling applies when the report gets sent.
            if (earlyIssues.deferIfUnsettled({ sendIssue(type, message, tags, throwable, level) }, type)) {
                return
            }
        }
        if (!initialized.get()) return
        sendIssue(type, message, tags, throwable, level)
    }

    private fun sendIssue(
        type: String,
        message: String,
        tags: Map<String, String>,
        throwable: Throwable?,
        level: SentryLevel,
        rateLimited: Boolean = true,
    ) {
        if (isSignatureThrottled(type)) return
        if (rateLimited && !issueRateLimiter.tryAcquire()) return
        if (!tryMarkSignatureSent(type)) return
        val event = SentryEvent().apply {
            this.level = level
            // Grouping is by type alone, so different messages with the same type land in one
            // Sentry issue.
            fingerprints = listOf("ime_issue", type)
            setMessage(Message().apply { formatted = message })
            setTag("issue_type", type)
            // Caller tags are applied after issue_type, so a caller tag with that key replaces it.
            tags.forEach { (key, value) -> setTag(key, value) }
            if (throwable != null) this.throwable = throwable
        }
        Sentry.captureEvent(event)
    }

    @JvmStatic
    fun addBreadcrumb(message: String) {
        // Breadcrumbs are not parked before init, so any sent earlier are lost.
        if (!initialized.get()) return
        Sentry.addBreadcrumb(Breadcrumb().apply { category = "analytics"; this.message = message })
    }

    @JvmStatic
    fun setUser(userId: Long, userData: Map<String, Any?>) {
        applyUser(User().apply {
            id = userId.toString()
            // Null values become the string "null".
            data = userData.mapValues { it.value.toString() }
        })
    }

    @JvmStatic
    fun clearUser() = applyUser(null)

    // Turns Sentry off for good, also when the init has not run yet.
    @JvmStatic
    fun disable() {
        val alive: Boolean
        synchronized(stateLock) {
            disabledByConfig = true
            // getAndSet under the lock keeps init from re-enabling afterwards, because init checks
            // disabledByConfig under the same lock. close() runs outside the lock.
            alive = initialized.getAndSet(false)
        }
        if (alive) Sentry.close()
    }

    private fun applyUser(user: User?) {
        synchronized(stateLock) {
            // Before the decision, the last call wins: a later setUser or clearUser replaces the
            // parked user.
            if (!initDecided) {
                userSetBeforeInit = true
                userBeforeInit = user
                return
            }
            // After the decision, this does nothing when reporting is off.
            if (initialized.get()) Sentry.setUser(user)
        }
    }

    private fun runSafely(block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            FileLog.e(e, false)
        }
    }

    private fun signatureOf(t: Throwable): String {
        val top = t.stackTrace.firstOrNull()
        return buildString {
            append(t.javaClass.name)
            if (top != null) append('@').append(top.className).append('.').append(top.methodName)
        }
    }

    private fun isSignatureThrottled(signature: String): Boolean {
        val now = System.currentTimeMillis()
        return synchronized(lastSentBySignature) {
            val prev = lastSentBySignature[signature] ?: return@synchronized false
            // Example: last sent at t=0, then at 59_999 ms the report is throttled, and at 60_000
            // ms it passes.
            now - prev < 60_000
        }
    }

    // Atomically claims the signature slot, so queued copies of one failure coming out of the
    // pre-init buffer cannot all pass the throttle. False means "already throttled".
    private fun tryMarkSignatureSent(signature: String): Boolean {
        val now = System.currentTimeMillis()
        return synchronized(lastSentBySignature) {
            val prev = lastSentBySignature[signature]
            // Same 60-second window as isSignatureThrottled, but the check and the store happen
            // inside one lock, so only one caller can claim the slot.
            if (prev != null && now - prev < 60_000) return@synchronized false
            lastSentBySignature[signature] = now
            true
        }
    }

    /**
     * Fixed window: it resets once more than 60 s have passed since windowStart. Example: with max
     * 10, the 11th call in a window returns false. Rejected calls still increment the count.
     */
    private class RateLimiter(private val maxPerWindow: Int) {
        private val windowStart = AtomicLong(0L)
        private val windowCount = AtomicInteger(0)

        fun tryAcquire(): Boolean {
            val now = System.currentTimeMillis()
            if (now - windowStart.get() > 60_000) {
                windowStart.set(now)
                windowCount.set(0)
            }
            return windowCount.incrementAndGet() <= maxPerWindow
        }
    }

    // The keys are stored per config environment.
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("ime_app_config_prefs", Context.MODE_PRIVATE)

    /**
     * Prefixes the key with the name Environment.map gives for the stored environment string. When
     * nothing is stored, the string "PRODUCTION" is what gets mapped.
     */
    private fun envKey(context: Context, key: String): String {
        val environment = context
            .getSharedPreferences("ime_app_prefs", Context.MODE_PRIVATE)
            .getString("app_environment", "PRODUCTION") ?: ""
        return "${Environment.map(environment).name}_$key"
    }

    /**
     * runCatching turns any read failure, such as a value stored with a different type, into the
     * default.
     */
    private fun readBoolean(context: Context, key: String, defaultValue: Boolean): Boolean =
        runCatching { prefs(context).getBoolean(envKey(context, key), defaultValue) }
            .getOrDefault(defaultValue)

    private fun readFloat(context: Context, key: String, defaultValue: Float): Float =
        runCatching { prefs(context).getFloat(envKey(context, key), defaultValue) }
            .getOrDefault(defaultValue)
}
