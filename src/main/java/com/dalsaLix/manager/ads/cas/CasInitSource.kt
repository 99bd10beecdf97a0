package com.dalsaLix.manager.ads.cas

/**
 * Reason a CAS initialization was started; [rawName] is reported as the init source.
 */
enum class CasInitSource(val rawName: String) {
    START("start"),
    CONFIG_UPDATE("config_update"),
    POOL_WARMER("pool_warmer"),
    LEGACY_LOAD("legacy_load"),
    /**
     * Default source when ensureInitialized is given none.
     */
    OTHER("other"),
}
