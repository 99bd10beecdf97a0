/*
 * Keeps backend reachability state in the preference helper. onFailure classifies the error,
 * stores the host and, only while the network is online and Telegram is connected, adds at most
 * one failure per hour to a streak. When the streak reaches the blocking threshold, it opens a
 * blocked episode that stores its start time, error kind and connectivity. onReachable clears the
 * streak, stores the host, writes the success time and latency at most once a minute, and closes
 * any open episode as a count of whole days.
 */
package com.dalsaLix.storage.data.network.monitor

import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.model.nethealth.NetHealthConnectivity
import com.dalsaLix.storage.domain.storage.NetHealthPreferenceHelper
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber

import java.util.concurrent.TimeUnit

/**
 * Записывает успехи и сбои обращений к бэкенду: серию сбоев и эпизоды блокировки.
 */
class NetHealthRecorder(
    private val preferenceHelper: NetHealthPreferenceHelper,
    private val telegramGateway: TelegramGateway,
) {

    private val taggedTimber = TaggedTimber("NetHealthRecorder")

    /**
     * Учитывает сбой; в серию засчитывается не чаще раза в час и только при наличии сети
     * и соединения с Telegram.
     */
    fun onFailure(host: String, throwable: Throwable) {
        // A throwable that the classifier does not recognise returns here before any write, so its
        // host is not recorded.
        val kind = NetworkFailureClassifier.classify(throwable) ?: return
        val now = now()
        val connectivity = NetHealthConnectivity.of(
            telegramGateway.isNetworkOnline(),
            telegramGateway.isConnectedToTelegram(),
        )

        // The host is written before the connectivity check, so a failure that does not count
        // still updates it.
        if (preferenceHelper.lastBackendHost != host) {
            preferenceHelper.lastBackendHost = host
        }

        if (connectivity != NetHealthConnectivity.ONLINE_TG_CONNECTED) return

        val lastStreakTime = preferenceHelper.lastFailureStreakTime
        // Zero means no streak time is stored, which onReachable sets, so the first failure after
        // a success always counts; failures at 10:00, 10:40 and 11:05 add two to the streak.
        if (lastStreakTime != 0L && now - lastStreakTime < STREAK_MIN_INTERVAL_MS) return

        preferenceHelper.lastFailureStreakTime = now
        val streak = preferenceHelper.failureStreak + 1
        preferenceHelper.failureStreak = streak

        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} failure counted | host: $host, kind: ${kind.rawName}, context: ${connectivity.rawName}, streak: $streak")
        }

        // With the default threshold of 3, the third counted failure opens the episode, which is
        // at least two hours after the first.
        openBlockedEpisodeIfNeeded(streak, kind.rawName, connectivity, now)
    }

    /** Учитывает успешный ответ: сбрасывает серию сбоев и закрывает эпизод блокировки. */
    fun onReachable(host: String, latencyMs: Int) {
        val now = now()

        if (preferenceHelper.failureStreak != 0) {
            preferenceHelper.failureStreak = 0
            preferenceHelper.lastFailureStreakTime = 0L
        }

        if (preferenceHelper.lastBackendHost != host) {
            preferenceHelper.lastBackendHost = host
        }
        // The latency is written in the same throttled slot as the success time, so both keep the
        // values from the last success that was allowed through.
        if (takeClockWriteSlot(now)) {
        preferenceHelper.lastSuccessTime = now
        preferenceHelper.lastBackendLatencyMs = latencyMs
        }

        closeBlockedEpisode(now)
    }

    /** Открывает эпизод блокировки, если серия достигла порога и эпизод ещё не открыт. */
    private fun openBlockedEpisodeIfNeeded(
        streak: Int,
        errorKind: String,
        connectivity: NetHealthConnectivity,
        now: Long,
    ) {
        if (!NetHealthStateResolver.isBlocked(streak)) return
        // An open episode keeps its original start time, so later counted failures do not restart
        // it.
        if (preferenceHelper.blockedSinceTime > 0L) return

        preferenceHelper.blockedSinceTime = now
        preferenceHelper.blockedErrorKind = errorKind
        preferenceHelper.blockedConnectivity = connectivity.rawName
        // Clearing the end time marks the episode as open until closeBlockedEpisode stamps it.
        preferenceHelper.blockedEndTime = 0L

        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} backend considered blocked | streak: $streak, reason: $errorKind, context: ${connectivity.rawName}")
        }
    }

    /** Закрывает открытый эпизод блокировки и сохраняет его длительность в днях. */
    private fun closeBlockedEpisode(now: Long) {
        val startedAt = preferenceHelper.blockedSinceTime
        if (startedAt <= 0L) return

        // Whole days, capped at 3650; an episode opened 50 hours before the success stores 2.
        preferenceHelper.lastBlockedDays = NetHealthStateResolver.elapsedDays(startedAt, now)
        preferenceHelper.blockedSinceTime = 0L
        preferenceHelper.blockedEndTime = now

        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} recovered | episode lasted ${preferenceHelper.lastBlockedDays}d, reason was ${preferenceHelper.blockedErrorKind}")
        }
    }

    /**
     * This value lives only in memory, starting at zero, so the first success after construction
     * always gets a write slot.
     */
    @Volatile
    private var lastClockWriteTime = 0L

    /** Разрешает запись времени успеха не чаще раза в [CLOCK_WRITE_INTERVAL_MS]. */
    private fun takeClockWriteSlot(now: Long): Boolean {
        if (now - lastClockWriteTime < CLOCK_WRITE_INTERVAL_MS) return false
        lastClockWriteTime = now
        return true
    }

    private companion object {
        private val STREAK_MIN_INTERVAL_MS = TimeUnit.HOURS.toMillis(1)
        private val CLOCK_WRITE_INTERVAL_MS = TimeUnit.MINUTES.toMillis(1)
    }
}
