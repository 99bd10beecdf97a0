package com.dalsaLix.storage.domain.model.nethealth

/** When remote config was last fetched; 0 means never. */
data class NetHealthRcFreshness(val fetchTimeMillis: Long) {
    /** Seconds since the fetch, or -1 when it never happened. */
    fun ageSeconds(now: Long): Long = if (fetchTimeMillis <= 0L) -1L else ((now - fetchTimeMillis) / 1000L).coerceAtLeast(0L)

    companion object {
        val NEVER_FETCHED = NetHealthRcFreshness(0L)
    }
}
