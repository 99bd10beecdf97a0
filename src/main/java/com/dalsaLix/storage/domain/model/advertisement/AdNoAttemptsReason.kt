package com.dalsaLix.storage.domain.model.advertisement

/** Why no ad load was attempted; rawName is the value sent to analytics. */
enum class AdNoAttemptsReason(val rawName: String) {
    STOPPED("stopped"),
    NO_DEMAND("no_demand"),
    UNKNOWN("unknown"),
    BACKGROUND("background"),
    ALL_PROVIDERS_PAUSED("all_providers_paused"),
    DAILY_LIMIT("daily_limit"),
    PLACEMENT_DAILY_LIMIT("placement_daily_limit"),
}
