package com.dalsaLix.manager.ads.signal

/**
 * Bounded set of `type:adId` keys already reported, used to drop repeated ad events.
 * Evicts the least recently used entry once [capacity] is exceeded.
 */
class TelegramAdSeenCache(private val capacity: Int = 256) {
    /**
     * The third argument orders entries by access, so a repeated key moves to the newest end and
     * is evicted last.
     */
    private val seen = object : LinkedHashMap<String, Boolean>(capacity, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>?): Boolean =
            size > capacity
    }

    /** Returns `true` if this `type:adId` has not been seen yet (and records it), `false` for a repeat. */
    fun markSeen(type: String, adId: String): Boolean = synchronized(seen) {
        // put returns null only for an absent key; a repeat also refreshes its recency.
        seen.put("$type:$adId", true) == null
    }
}
