/*
 * Lists the ways a loaded ad can end: shown, expired, destroyed, failed to show, evicted from
 * cache, dropped, or lost when the app is killed. Each constant carries a snake_case rawName
 * string.
 */
package com.dalsaLix.storage.domain.model.advertisement

/**
 * rawName is a separate field, so renaming a constant leaves its string unchanged.
 */
enum class AdOutcomeReason(val rawName: String) {
    SHOWN("shown"),
    SHOWN_UNCONFIRMED("shown_unconfirmed"),
    EXPIRED_OUR_TTL("expired_our_ttl"),
    EXPIRED_OWN_VALID_UNTIL("expired_own_valid_until"),
    EXPIRED_SDK("expired_sdk"),
    DESTROYED("destroyed"),
    SHOW_FAILED("show_failed"),
    EVICTED_REPLACED("evicted_replaced"),
    EVICTED_CACHE_CLEAR("evicted_cache_clear"),
    EVICTED_SETTLED("evicted_settled"),
    EVICTED_SLOT_MISMATCH("evicted_slot_mismatch"),
    APP_KILLED("app_killed"),
    DROPPED_ADS_OFF("dropped_ads_off"),
    DROPPED_NO_SLOT("dropped_no_slot"),
    DROPPED_EMPTY_ASSETS("dropped_empty_assets"),
}
