package com.dalsaLix.storage.domain.model.advertisement

/** Why an ad slot stays empty; rawName is the value sent to analytics. */
enum class AdSlotBlockReason(val rawName: String) {
    NONE("none"),
    CACHE_EMPTY("cache_empty"),
    STOPPED("stopped"),
    STOPPED_QUEUED("stopped_queued"),
    TIMEOUT_INTERVAL("timeout_interval"),
    NO_ELIGIBLE_AD("no_eligible_ad"),
    PLACEMENT_DISABLED("placement_disabled"),
    TG_AD_PRESENT("tg_ad_present"),
    MIN_UNREAD_NOT_REACHED("min_unread_not_reached"),
    DIALOG_COOLDOWN("dialog_cooldown"),
    DAILY_LIMIT("daily_limit"),
    PLACEMENT_DAILY_LIMIT("placement_daily_limit"),
    CHATS_LIST_LIMIT("chats_list_limit"),
}
