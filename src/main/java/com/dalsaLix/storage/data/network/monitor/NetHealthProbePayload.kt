package com.dalsaLix.storage.data.network.monitor

import com.dalsaLix.storage.domain.model.nethealth.NetHealthSnapshot

/**
 * Компактный диагностический payload из пар `ключ=значение`, разделённых `;`,
 * ограниченный по длине [MAX_PAYLOAD_CHARS] символами.
 */
internal object NetHealthProbePayload {

    /** Максимальная длина итоговой строки payload. */
    private const val MAX_PAYLOAD_CHARS = 256

    /** Короткие коды состояний рекламных провайдеров. */
    private val SHORT_STATES = mapOf(
        "network" to "net", "no_fill" to "nf", "config" to "cfg",
        "backend" to "bk", "timeout" to "to", "never" to "nv", "unknown" to "unk",
        "absent" to "na", "ok" to "ok",
    )

    /** Короткие ключи рекламных провайдеров; провайдеры вне списка не попадают в payload. */
    private val ADS_KEYS = mapOf(
        "yandex" to "ay", "applovin" to "al",
        "ime" to "ai", "cas" to "ac",
    )

    /**
     * Non-droppable chunks "v" and "n" are never removed, so if only they are left and still over
     * the limit, the loop stops and the result can exceed MAX_PAYLOAD_CHARS.
     */
    fun encode(snapshot: NetHealthSnapshot, nonce: String): String {
        val chunks = buildChunks(snapshot, nonce).toMutableList()
        // Пока не влезаем в лимит, выкидываем droppable-кусок с наименьшим приоритетом.
        while (chunks.sumOf { it.length } + (chunks.size - 1) > MAX_PAYLOAD_CHARS) {
            // minByOrNull keeps the first minimum, so among equal priorities the earlier chunk
            // goes first. "a" (30) is dropped first, then "t" (40).
            val droppable = chunks.filter { it.droppable }.minByOrNull { it.priority } ?: break
            chunks.remove(droppable)
        }
        // Never empty because "v" and "n" are always present. The chunks.size - 1 in the length
        // check counts these separators.
        return chunks.joinToString(separator = ";") { it.text }
    }

    /**
     * Один кусок payload `ключ=значение` с приоритетом: при превышении лимита первым
     * выкидывается кусок с наименьшим приоритетом. Куски с [droppable] = false не выкидываются.
     */
    private class Chunk(key: String, value: String, val priority: Int, val droppable: Boolean = true) {
        /**
         * Key and value are sanitized before the length is taken, so the limit applies to the text
         * actually emitted.
         */
        val text: String = "${key.sanitize()}=${value.sanitize()}"
        val length: Int
            get() = text.length
    }

    private fun buildChunks(s: NetHealthSnapshot, nonce: String): List<Chunk> = buildList {
        add(Chunk("v", "1", priority = 100, droppable = false))
        add(Chunk("a", s.appVersion, priority = 30))
        add(Chunk("d", s.deviceIdPrefix, priority = 85))
        add(Chunk("c", s.countryIso, priority = 60))
        add(Chunk("vpn", if (s.vpn) "1" else "0", priority = 50))
        add(Chunk("t", s.mtproto, priority = 40))
        add(Chunk("g", s.gaReach, priority = 90))
        add(Chunk("gp", if (s.gmsAvailable) "1" else "0", priority = 90))
        add(Chunk("r", s.rcAgeSeconds.toString(), priority = 55))
        add(Chunk("rs", s.rcSource, priority = 90))
        add(Chunk("e", s.lastBackendError ?: "-", priority = 95))
        add(Chunk("b", s.daysBlocked.toString(), priority = 95))
        add(Chunk("bb", s.backendBlockedAgoH.toString(), priority = 95))
        add(Chunk("bo", s.backendOkAgoH.toString(), priority = 90))
        add(Chunk("h", s.backendHost, priority = 70))
        add(Chunk("fc", s.failureContext ?: "-", priority = 85))
        add(Chunk("ae", if (s.adsEligible) "1" else "0", priority = 80))
        add(Chunk("as", s.adsLastShownAgoH.toString(), priority = 80))
        // Skips "absent" entries and providers missing from ADS_KEYS. An unmapped state is kept as
        // is. For example, "yandex" with "no_fill" and agoH 5 gives "ay=nf:5".
        s.ads.forEach { entry ->
            if (entry.state == "absent") return@forEach
            val key = ADS_KEYS[entry.provider] ?: return@forEach
            val state = SHORT_STATES[entry.state] ?: entry.state
            add(Chunk(key, "$state:${entry.agoH}", priority = 80))
        }
        // Added last and never dropped, so the nonce always ends the payload.
        add(Chunk("n", nonce, priority = 100, droppable = false))
    }

    /** Удаляет разделители payload, чтобы значение не ломало разбор. */
    private fun String.sanitize(): String = replace(";", "").replace("=", "")
}
