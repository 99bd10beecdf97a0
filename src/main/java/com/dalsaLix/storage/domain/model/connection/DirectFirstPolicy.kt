package com.dalsaLix.storage.domain.model.connection

import java.util.concurrent.TimeUnit
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * Чистые решения политики Direct-first: без состояния, таймеров и клиента.
 */
object DirectFirstPolicy {

    /** Таймаут прямого старта: тёплое или холодное значение в пределах 2–60 с. */
    fun directTimeoutMs(warmHandshakeAvailable: Boolean, warmMs: Int, coldMs: Int): Long {
        // Only the chosen baseline is clamped; the other value plays no part.
        val baseline = if (warmHandshakeAvailable) warmMs else coldMs
        // Example: warm 500 becomes 2000, and cold 90000 becomes 60000.
        return baseline.toLong().coerceIn(2_000L, 60_000L)
    }

    /** TTL вердикта: часы в пределах 1–168. */
    fun verdictTtlMs(ttlHours: Int): Long =
        TimeUnit.HOURS.toMillis(ttlHours.coerceIn(1, 168).toLong())

    /** Задержка подсказки «подключаем…»: секунды в пределах 1–60. */
    fun hintConnectingMs(connectDriftThresholdMs: Int): Long =
        TimeUnit.SECONDS.toMillis(connectDriftThresholdMs.coerceIn(1, 60).toLong())

    /** Дедлайн пробы: от более позднего из двух моментов плюс максимальный таймаут. */
    fun trialDeadline(
        baselineAt: Long,
        trialStartAt: Long,
        maxTimeoutMs: Long,
    ): Long = maxOf(baselineAt, trialStartAt) + maxTimeoutMs

    /**
     * Задержка ретрая вынужденного пути: 30 с, удваивается не более четырёх раз, но не дольше 5 минут.
     */
    fun restrictedRetryDelayMs(failureStreak: Int): Long =
        (30_000L shl failureStreak.coerceIn(0, 4))
            .coerceAtMost(300_000L)

    /** При вердикте BLOCK старт сразу на нашем пути. */
    fun startsOnOurPath(verdict: NetworkVerdict?): Boolean = verdict?.kind == NetworkVerdictKind.BLOCK

    /** Повторный сбой — если вердикт уже SUSPECT. */
    fun isRepeatedStall(verdict: NetworkVerdict?): Boolean =
        verdict?.kind == NetworkVerdictKind.SUSPECT

    /** Проба прошла — вердикт SUSPECT; иначе вердикт не меняется. */
    fun verdictAfterStallProbe(outcome: DirectProbeOutcome): NetworkVerdictKind? =
        if (outcome == DirectProbeOutcome.PASS) NetworkVerdictKind.SUSPECT else null

    /** Блок заслужен только провалом пробы. */
    fun isBlockEarned(outcome: DirectProbeOutcome): Boolean = outcome == DirectProbeOutcome.FAIL

    /**
     * Вердикт после прямого подключения: SUSPECT не трогаем, BLOCK и вердикт старше половины TTL
     * сбрасываем в OK.
     */
    fun verdictAfterDirectConnect(existing: NetworkVerdict?, now: Long, ttlMs: Long): NetworkVerdictKind? =
        when {
            // With no verdict yet, a successful direct connect records OK.
            existing == null -> NetworkVerdictKind.OK
            // SUSPECT is kept as it is; null means the verdict does not change.
            existing.kind == NetworkVerdictKind.SUSPECT -> null
            // BLOCK resets to OK at once, whatever its age.
            existing.kind == NetworkVerdictKind.BLOCK -> NetworkVerdictKind.OK
            // Any other verdict is refreshed to OK once half the TTL has passed; with a 24 h TTL,
            // that is after 12 h.
            now - existing.at >= ttlMs / 2 -> NetworkVerdictKind.OK
            else -> null
        }

    /** Пробовать возврат на прямой путь: без вердикта, при OK или при BLOCK с истёкшим сроком. */
    fun shouldProbeReturn(existing: NetworkVerdict?, blockPastExpiry: Boolean): Boolean =
        existing == null || existing.kind == NetworkVerdictKind.OK ||
            (existing.kind == NetworkVerdictKind.BLOCK && blockPastExpiry)

    /**
     * Быстрый старт на нашем пути: конфиг доступен, страна в списке быстрого старта,
     * nativeStoreEver не выставлен и вердикт не OK.
     */
    fun shouldFastStart(
        remoteConfigAvailable: Boolean,
        countryCode: String?,
        fastStartCountries: Set<String>,
        nativeStoreEver: Boolean,
        verdict: NetworkVerdict?,
    ): Boolean =
        remoteConfigAvailable && !nativeStoreEver && countryCode != null &&
            countryCode in fastStartCountries && verdict?.kind != NetworkVerdictKind.OK
}
