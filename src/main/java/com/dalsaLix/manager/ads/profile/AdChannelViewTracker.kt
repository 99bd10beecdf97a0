package com.dalsaLix.manager.ads.profile

import android.os.SystemClock

import com.dalsaLix.fork.extensions.messagesController
import com.dalsaLix.manager.ads.profile.AdChannelViewStore.CloseOutcome
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.model.advertisement.AdChannelViewRecord
import com.dalsaLix.storage.domain.storage.AdsPreferenceHelper
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.ChatObject

/**
 * Counts views of public broadcast channels for the ads profile. Open screens are tracked in
 * memory by [AdChannelViewStore]; counted views and the period start are kept in
 * [AdsPreferenceHelper]. Storage is only touched under [recordsLock].
 */
object AdChannelViewTracker : KoinComponent {

    private val adsPreferenceHelper: AdsPreferenceHelper by inject()

    private val taggedTimber = TaggedTimber("Ads PROFILE")

    private val store = AdChannelViewStore()
    /**
     * Guards every read-modify-write of the stored views and period start, so a close, a report
     * and a clear cannot interleave and lose each other's writes.
     */
    private val recordsLock = Any()

    /**
     * Drops all tracked views, the period start and the in-memory open-screen state, unless
     * nothing is stored. [reason] is only logged.
     */
    @JvmStatic
    fun clearIfAny(reason: String) {
        runCatching {
            synchronized(recordsLock) {
                val views = adsPreferenceHelper.adProfileChannelViews
                // A period start of -1L means no period has begun, so either stored views or a set
                // start counts as data worth clearing.
                val hasData = views.isNotEmpty() ||
                        adsPreferenceHelper.adProfileChannelViewsPeriodStart != -1L
                if (hasData) {
                    if (StorageGateway.isLogsEnabled) {
                        taggedTimber.timber.d(
                            "${taggedTimber.tagPrefix} clearing ${views.size} tracked channels " +
                                    "| profile gate closed: $reason"
                        )
                    }
                    clearLocked()
                }
            }
        }.onFailure {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.e(it, "${taggedTimber.tagPrefix} clearIfAny() | failed")
            }
        }
    }

    /**
     * Remembers in memory that the dialog [id] was opened, when the profile signals are enabled
     * and the dialog is a public broadcast channel. Nothing is written to storage here.
     */
    @JvmStatic
    fun onChannelOpened(id: Long) {
        runCatching {
            // runCatching is inline, so these returns leave onChannelOpened itself.
            if (!AdProfileSignals.isEnabled()) return
            val (channelId, username) = trackableChannel(id) ?: return
            // Uses the monotonic clock, the same one the close reads, so wall-clock changes cannot
            // distort the dwell time.
            val now = SystemClock.elapsedRealtime()
            val depth = store.onOpened(channelId, username, now)
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d(
                    "${taggedTimber.tagPrefix} " + buildString {
                        append("channel opened | channelId: ").append(channelId)
                        append(", username: ").append(username)
                        if (depth > 1) append(", second screen, depth: ").append(depth)
                    }
                )
            }
        }.onFailure {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.e(it, "${taggedTimber.tagPrefix} onChannelOpened() | failed")
            }
        }
    }

    /**
     * Forgets the in-memory open-screen state, e.g. after a logout or an account switch. Runs
     * synchronously and leaves the stored views untouched.
     */
    @JvmStatic
    fun onUserChanged() {
        // Read before forgetting, so the log can report how many open screens were dropped.
        val dropped = store.getOpenCount()
        store.forgetOpenState()
        if (dropped > 0) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d(
                    "${taggedTimber.tagPrefix} onUserChanged() | dropping $dropped open channels of the previous account"
                )
            }
        }
    }

    /** Records that the dialog [id] was closed and stores the view when the store counts it. */
    @JvmStatic
    fun onChannelClosed(id: Long) {
        runCatching<Unit> {
            // Channel dialog ids are negative, so negating gives the same positive key that
            // trackableChannel stored on open; dialog -123 becomes 123.
            val channelId = -id
            // Stored views are read and written under the records lock only.
            synchronized(recordsLock) {
                // The stored views are supplied as a lambda, so any read of them happens while
                // recordsLock is held.
                when (val outcome = store.onClosed(channelId, SystemClock.elapsedRealtime()) {
                    adsPreferenceHelper.adProfileChannelViews
                }) {
                    CloseOutcome.NotTracked -> Unit
                    is CloseOutcome.StillOpen -> if (StorageGateway.isLogsEnabled) {
                        taggedTimber.timber.d(
                            "${taggedTimber.tagPrefix} channel closed | channelId: $channelId | still open on another screen, depth: ${outcome.depth}"
                        )
                    }
                    is CloseOutcome.TooShort -> if (StorageGateway.isLogsEnabled) {
                        taggedTimber.timber.d(
                            "${taggedTimber.tagPrefix} channel closed | channelId: $channelId | not counted, too short: ${outcome.dwellMs} ms"
                        )
                    }
                    is CloseOutcome.SameVisit -> if (StorageGateway.isLogsEnabled) {
                        taggedTimber.timber.d(
                            "${taggedTimber.tagPrefix} channel closed | channelId: $channelId | not counted, same visit continued ${outcome.sinceCountedMs} ms after the last count"
                        )
                    }
                    is CloseOutcome.Counted -> if (AdProfileSignals.isEnabled()) {
                        adsPreferenceHelper.adProfileChannelViews = outcome.records
                        // The period begins at the first counted view after a clear, not at the
                        // first open.
                        val startedPeriod = adsPreferenceHelper.adProfileChannelViewsPeriodStart == -1L
                        if (startedPeriod) adsPreferenceHelper.adProfileChannelViewsPeriodStart = now()
                        if (StorageGateway.isLogsEnabled) {
                            taggedTimber.timber.d(
                                "${taggedTimber.tagPrefix} " + buildString {
                                    append("channel view counted | channelId: ").append(channelId)
                                    append(", opens: ").append(outcome.opens)
                                    append(", tracked channels: ").append(outcome.records.size)
                                    if (startedPeriod) append(" | period started")
                                }
                            )
                        }
                    } else {
                        if (StorageGateway.isLogsEnabled) {
                            taggedTimber.timber.d(
                                "${taggedTimber.tagPrefix} channel closed | channelId: $channelId " +
                                    "| profile gate closed since the open, dropping ${outcome.records.size} tracked channels"
                            )
                        }
                        clearLocked()
                    }
                }
            }
        }.onFailure {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.e(it, "${taggedTimber.tagPrefix} onChannelClosed() | failed")
            }
        }
    }

    /**
     * Called after a report was confirmed. Removes the [reported] views from storage via
     * [AdChannelViewStore.afterReport], so opens recorded since the snapshot are kept, and starts
     * the next period.
     */
    fun onReported(reported: List<AdChannelViewRecord>) {
        // Not wrapped in runCatching, so storage failures reach the caller here.
        synchronized(recordsLock) {
            val current = adsPreferenceHelper.adProfileChannelViews
            // Only the reported snapshot is subtracted from the current views, so opens counted
            // after the snapshot was taken survive.
            val remaining = AdChannelViewStore.afterReport(current, reported)
            adsPreferenceHelper.adProfileChannelViews = remaining
            // The remaining views are carried into the period starting now.
            adsPreferenceHelper.adProfileChannelViewsPeriodStart = now()
            if (StorageGateway.isLogsEnabled) {
                // These sums are only computed when logging is on.
                val reportedOpens = reported.sumOf { it.opens }
                val carriedOpens = remaining.sumOf { it.opens }
                taggedTimber.timber.d(
                    "${taggedTimber.tagPrefix} report confirmed | reported: ${reported.size} channels, $reportedOpens opens " +
                        "| carried into the next period: ${remaining.size} channels, $carriedOpens opens"
                )
            }
        }
    }

    /** Starts a new reporting period from now, under the lock. */
    fun restartPeriod() {
        synchronized(recordsLock) { adsPreferenceHelper.adProfileChannelViewsPeriodStart = now() }
    }

    /** Forgets open screens and resets the stored views and period start. Must run under [recordsLock]. */
    private fun clearLocked() {
        // Also drops open screens, so views begun before the clear are not written back
        // afterwards.
        store.forgetOpenState()
        adsPreferenceHelper.adProfileChannelViews = emptyList()
        // -1L is the no-period value the other methods check for.
        adsPreferenceHelper.adProfileChannelViewsPeriodStart = -1L
    }

    /** The channel id and public username, or null when [dialogId] is not a public broadcast channel. */
    private fun trackableChannel(dialogId: Long): Pair<Long, String>? {
        // Only negative dialog ids are considered; zero and positive ids return null.
        if (dialogId >= 0) return null
        val chat = messagesController().getChat(-dialogId) ?: return null
        // Only public broadcast channels are tracked; groups and channels without a username are skipped.
        if (!ChatObject.isChannel(chat) || chat.megagroup || chat.gigagroup) return null
        // Channels without a public username are not tracked.
        val username = ChatObject.getPublicUsername(chat) ?: return null
        return -dialogId to username
    }
}
