package com.dalsaLix.manager.ads.helper.reward.cache

import com.dalsaLix.manager.ads.helper.reward.flow.RewardedAttemptKey
import com.dalsaLix.manager.ads.helper.reward.handler.RewardedAttemptHandler
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.model.advertisement.AdOutcomeReason
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber

/**
 * Словарь «готовых к показу» rewarded-реклам, по слоту:
 * [RewardedAttemptKey] -> [RewardedAttemptHandler]. Один ключ = один готовый
 * handler.
 *
 * Время берётся через [clock], уход записи из кэша сообщается наружу через
 * [onEntryGone].
 *
 * Жизненный цикл записи:
 *  - markLoaded(key, handler, scopedToPlacement, loadedForPlacement): кладёт
 *    handler в кэш. Если по ключу уже что-то лежит — старый handler
 *    уничтожается с EVICTED_REPLACED (или EXPIRED_OUR_TTL, если истёк), новый
 *    занимает место.
 *    [scopedToPlacement] — scope-плейсмент (null = универсальный);
 *    [loadedForPlacement] — для какого плейсмента загружено, уходит только в
 *    [onEntryGone].
 *  - consume(key, requestPlacement): берёт handler и ставит inUse=true
 *    (повторный consume того же ключа → null). Scope проверяется только здесь.
 *  - release(key, wasRendered): запись удаляется и уничтожается.
 *    wasRendered=true → SHOWN, иначе DESTROYED.
 *  - invalidate(...)/clear(reason): точечные/полные сбросы.
 */
class RewardedAdsCache(
    private val ttlMinutesProvider: () -> Int,
    private val clock: () -> Long = { now() },
    private val onEntryGone: (
        key: RewardedAttemptKey,
        loadedForPlacement: AdPlacement?,
        ageMs: Long,
        reason: AdOutcomeReason,
        adSource: String?,
    ) -> Unit = { _, _, _, _, _ -> },
) {
    private val taggedTimber = TaggedTimber("RewardedAdsCache")

    private data class Entry(
        val handler: RewardedAttemptHandler,
        val loadedAt: Long,
        val scopedToPlacement: AdPlacement?,
        val loadedForPlacement: AdPlacement?,
        var inUse: Boolean = false,
    )

    // Insertion order fixes the order in which invalidate and clear destroy and report entries.
    private val entries = LinkedHashMap<RewardedAttemptKey, Entry>()

    /**
     * Пытается взять готовый handler под [key] для запроса с [requestPlacement].
     * Успешный исход переводит запись в `inUse=true`. null если:
     *  - записи нет в кэше
     *  - запись уже inUse
     *  - scoped-плейсмент не совпадает
     *  - запись истекла — выпиливается сразу, эмитится EXPIRED_OUR_TTL
     */
    fun consume(key: RewardedAttemptKey, requestPlacement: AdPlacement): RewardedAttemptHandler? {
        val entry = entries[key] ?: return null
        if (entry.inUse) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} consume($key, $requestPlacement) | inUse — null")
            }
            return null
        }
        if (entry.scopedToPlacement != null && entry.scopedToPlacement != requestPlacement) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d(
                    "${taggedTimber.tagPrefix} consume($key, $requestPlacement) | scoped to ${entry.scopedToPlacement} — null"
                )
            }
            return null
        }

        // TTL is re-read on every call, so a changed provider value applies to entries already
        // cached. For example, 30 minutes gives 1_800_000 ms. A value of 0 or less makes every
        // entry count as expired.
        val ttlMs = ttlMinutesProvider() * 60_000L
        val ageMs = clock() - entry.loadedAt
        // Expiry is checked only after the inUse and scope checks, so a request that is refused
        // for those reasons never evicts the entry.
        if (ageMs >= ttlMs) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d(
                    "${taggedTimber.tagPrefix} consume($key, $requestPlacement) | expired ageMs=$ageMs ttlMs=$ttlMs — evicting"
                )
            }
            // The entry is removed before destroy and report, so onEntryGone no longer finds it in
            // the cache.
            entries.remove(key)
            entry.handler.destroy()
            report(key, entry, AdOutcomeReason.EXPIRED_OUR_TTL)
            return null
        }

        // The entry stays in the map until release, invalidate or markLoaded removes it. inUse is
        // never reset to false.
        entry.inUse = true
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} consume($key, $requestPlacement) | hit ageMs=$ageMs scope=${entry.scopedToPlacement}"
            )
        }
        return entry.handler
    }

    /**
     * Точечная чистка по предикату. Удалённые записи уничтожаются и
     * сообщаются с EVICTED_CACHE_CLEAR (или EXPIRED_OUR_TTL, если истекли).
     */
    fun invalidate(reason: String, predicate: (RewardedAttemptKey, AdPlacement?) -> Boolean = { _, _ -> true }) {
        // Keys are copied to a list first, so removing them while iterating does not modify the
        // map being filtered. The predicate receives the scope placement, not loadedForPlacement.
        val toRemove = entries.filter { (key, entry) -> predicate(key, entry.scopedToPlacement) }.keys.toList()
        if (toRemove.isNotEmpty()) {
            toRemove.forEach { key -> entries.remove(key)?.let { entry ->
                entry.handler.destroy()
                report(key, entry, expiryAwareReason(entry, AdOutcomeReason.EVICTED_CACHE_CLEAR))
            } }
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} invalidate($reason) | removed: $toRemove")
            }
        }
    }

    /**
     * Кладёт загруженный handler под [key]. Если по ключу что-то лежит —
     * старый handler уничтожается с EVICTED_REPLACED.
     */
    fun markLoaded(
        key: RewardedAttemptKey,
        handler: RewardedAttemptHandler,
        scopedToPlacement: AdPlacement?,
        loadedForPlacement: AdPlacement?,
    ) {
        // Any existing entry is replaced, even one that is inUse, and its handler is destroyed.
        // Because the key is removed and then put again, it moves to the end of the insertion
        // order.
        entries.remove(key)?.let { old ->
            old.handler.destroy()
            report(key, old, expiryAwareReason(old, AdOutcomeReason.EVICTED_REPLACED))
        }

        // loadedAt is the time of this call, so reloading a key resets its age to zero.
        entries[key] = Entry(
            handler = handler,
            loadedAt = clock(),
            scopedToPlacement = scopedToPlacement,
            loadedForPlacement = loadedForPlacement,
        )

        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} markLoaded($key) scope=$scopedToPlacement for=$loadedForPlacement"
            )
        }
    }

    /**
     * Удаляет и уничтожает запись под [key]:
     * [wasRendered]=true → SHOWN, иначе DESTROYED.
     */
    fun release(key: RewardedAttemptKey, wasRendered: Boolean = false) {
        val entry = entries.remove(key)
        if (entry != null) {
            entry.handler.destroy()
            report(
                key,
                entry,
                if (wasRendered) AdOutcomeReason.SHOWN else AdOutcomeReason.DESTROYED,
            )
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} release($key) wasRendered=$wasRendered")
            }
        }
    }

    /** Есть ли запись под [key], готовая для consume под [requestPlacement]. */
    fun has(key: RewardedAttemptKey, requestPlacement: AdPlacement): Boolean =
        peek(key, requestPlacement) != null

    /**
     * Ready handler, scope-совместимый и НЕ истёкший. peek намеренно не
     * трогает запись: ни evict, ни report.
     */
    fun peek(key: RewardedAttemptKey, requestPlacement: AdPlacement): RewardedAttemptHandler? {
        val entry = entries[key] ?: return null
        if (entry.inUse) return null
        if (entry.scopedToPlacement != null && entry.scopedToPlacement != requestPlacement) return null

        val ttlMs = ttlMinutesProvider() * 60_000L
        // The strict < matches consume's >=, so a non-null peek means consume at the same clock
        // value would pass the TTL check.
        return entry.handler.takeIf { clock() - entry.loadedAt < ttlMs }
    }

    /** Есть ли НЕ-истёкшая запись под [key], без учёта inUse и scope. */
    fun hasLiveEntry(key: RewardedAttemptKey): Boolean {
        val entry = entries[key] ?: return false
        val ttlMs = ttlMinutesProvider() * 60_000L
        // An inUse entry or one scoped to another placement still counts as live here.
        return clock() - entry.loadedAt < ttlMs
    }

    /** Возраст записи в мс. null — записи нет. */
    fun ageMs(key: RewardedAttemptKey): Long? = entries[key]?.let { clock() - it.loadedAt }

    /** Полный сброс: то же, что invalidate с предикатом по умолчанию. */
    fun clear(reason: String) = invalidate(reason = reason)

    /** Для уже истёкшей записи возвращает EXPIRED_OUR_TTL вместо [reason]. */
    private fun expiryAwareReason(entry: Entry, reason: AdOutcomeReason): AdOutcomeReason {
        val ttlMs = ttlMinutesProvider() * 60_000L
        return if (clock() - entry.loadedAt >= ttlMs) {
            AdOutcomeReason.EXPIRED_OUR_TTL
        } else {
            reason
        }
    }

    private fun report(
        key: RewardedAttemptKey,
        entry: Entry,
        reason: AdOutcomeReason,
    ) {
        // The age is measured again at report time, so it can be slightly larger than the age used
        // for the expiry decision.
        onEntryGone(
            key,
            entry.loadedForPlacement,
            clock() - entry.loadedAt,
            reason,
            entry.handler.getAdSource(),
        )
    }
}
