package com.dalsaLix.storage.domain.model.advertisement

/** Why a running ad load was cancelled; rawName is the value sent to analytics. */
enum class AdLoadCancelReason(val rawName: String) {
    PLACEMENT_LIMIT("placement_limit"),
    CONFIG_APPLIED("config_applied"),
    DAILY_LIMIT("daily_limit"),
    PROVIDERS_CHANGED("providers_changed"),
    APP_EXIT("app_exit"),
    SHOWING_TIMEOUT("showing_timeout"),
}
