package com.dalsaLix.manager.ads

import com.dalsaLix.storage.data.utils.extentions.isToday
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.model.analytics.AdImpressionCounters
import com.dalsaLix.storage.domain.model.analytics.AdsAnalyticsSession
import com.dalsaLix.storage.domain.storage.AdsPreferenceHelper
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.FileLog

/**
 * Джерело per-format `rank` (лічильника показів за поточний день). Зберігається в
 * [AdsPreferenceHelper]; [rollDayIfNeeded] скидає лічильники на межі дня.
 */
object AdsImpressionCounters : KoinComponent {
    private val adsPreferenceHelper : AdsPreferenceHelper by inject()

    private val taggedTimber = TaggedTimber("Ads COUNTERS")

    private fun rollDayIfNeeded(now : Long) {
        val dayStartMs = adsPreferenceHelper.todayImpressionsDayStart
        // Нульовий `dayStartMs` — відмітки дня ще немає, скидати нічого.
        if( dayStartMs != 0L && !isToday(dayStartMs) ) {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} rollDayIfNeeded() | new day, resetting counters | dayStart: $dayStartMs")
            }
            adsPreferenceHelper.todayImpressionsByFormat = emptyMap()
            adsPreferenceHelper.todayLastImpressionAt = emptyMap()
            adsPreferenceHelper.todayCreativeCounts = emptyMap()
            // Set here too, so a failure later in next() cannot leave the old day's mark after a
            // reset.
            adsPreferenceHelper.todayImpressionsDayStart = now
        }
    }

    /**
     * Повертає [AdImpressionCounters], зберігаючи per-format `rank`, час попереднього
     * показу та лічильник повторів креативу. Синхронізовано, щоб паралельні виклики
     * не загубили інкремент `rank` / `creativeRepeat`.
     *
     * [creativeId] — null або порожній, якщо креатив невідомий; тоді `creativeRepeat` = null.
     */
    @Synchronized
    fun next(adFormat: String, creativeId: String?): AdImpressionCounters {
        // `sessionIndex` береться ПЕРШИМ і поза try, тож росте навіть при збої нижче.
        val sessionIndex = AdsAnalyticsSession.nextImpressionIndex()
        return try {
            val now = now()
            // Rolled before reading, so the first impression of a new day gets rank 1.
            rollDayIfNeeded(now)
            val counters = adsPreferenceHelper.todayImpressionsByFormat
            // Stored 3 for this format gives rank 4; an unknown format gives 1.
            val rank = (counters[adFormat] ?: 0) + 1
            // Written at once: if a later step throws, the increment stays stored while the caller
            // gets rank 1.
            adsPreferenceHelper.todayImpressionsByFormat = counters + (adFormat to rank)

            val lastMap = adsPreferenceHelper.todayLastImpressionAt
            val prevAt = lastMap[adFormat]
            // Null on the format's first impression today; clamped to 0 if the clock went back.
            val timeSinceMs = prevAt?.let { (now - it).coerceAtLeast(0L) }
            adsPreferenceHelper.todayLastImpressionAt = lastMap + (adFormat to now)

            // Blank ids, not only empty ones, give null and leave the creative map untouched.
            val creativeRepeat = if( creativeId.isNullOrBlank() ) null else nextCreativeRepeat(creativeId)

            // Оновлюємо відмітку дня для [rollDayIfNeeded].
            adsPreferenceHelper.todayImpressionsDayStart = now
            AdImpressionCounters(rank, timeSinceMs, sessionIndex, creativeRepeat).also {
                if (StorageGateway.isLogsEnabled()) {
                    taggedTimber.timber.d("${taggedTimber.tagPrefix} next() | format: $adFormat, rank: ${it.rank}, timeSincePrevMs: ${it.timeSincePrevMs}, sessionIndex: ${it.sessionIndex}, creativeRepeat: ${it.creativeRepeat}")
                }
            }
        } catch (t: Throwable) {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.e(t, "${taggedTimber.tagPrefix} next() | failed, reporting as first impression")
            }
            FileLog.e(t)
            // Fallback keeps the real sessionIndex taken before the try.
            AdImpressionCounters(rank = 1, timeSincePrevMs = null, sessionIndex = sessionIndex, creativeRepeat = null)
        }
    }

    /**
     * Лічильник показів per-`creativeId` за день (скидається разом з `rank`).
     * Зберігає не більше [MAX_CREATIVE_REPEAT_ENTRIES] найсвіжіших записів.
     */
    private fun nextCreativeRepeat(creativeId: String): Int {
        val counts = adsPreferenceHelper.todayCreativeCounts
        val repeat = (counts[creativeId] ?: 0) + 1
        // Move-to-end: видаляємо+вставляємо, щоб найстаріші записи були на початку
        // `entries`; при перевищенні ліміту відкидаємо саме їх.
        var updated = LinkedHashMap(counts)
        // Removing first matters: put() on an existing key keeps its old position, so the entry
        // would not move to the end.
        updated.remove(creativeId)
        updated[creativeId] = repeat
        if (updated.size > MAX_CREATIVE_REPEAT_ENTRIES) {
            // Keeps the newest 200 entries; with 201 the first, oldest one is dropped.
            updated = LinkedHashMap(updated.entries.drop(updated.size - MAX_CREATIVE_REPEAT_ENTRIES).associate { it.key to it.value })
        }
        adsPreferenceHelper.todayCreativeCounts = updated
        return repeat
    }

    private const val MAX_CREATIVE_REPEAT_ENTRIES = 200
}
