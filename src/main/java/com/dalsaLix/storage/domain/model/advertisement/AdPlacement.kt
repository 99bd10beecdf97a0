package com.dalsaLix.storage.domain.model.advertisement

enum class AdPlacement {
    STORIES,
    CHANNEL,
    CHANNEL_OPEN,
    ARCHIVE,
    SEARCH,
    CHATS_LIST,
    BOT,
    INTEPROST,
    AI_CREDITS,
    DAILY_CHECK_IN,
    MAIN_BANNER,
    MINI_APP,
    INTRO_DEMO_PREMIUM,
    APP_OPEN,
    VIDEO_OVERLAY,
    POOL,
}

/** All placements except the non-native ones and the pool flag. */
fun nativeAdPlacements(): List<AdPlacement> =
    AdPlacement.entries.filter {
        // Any new AdPlacement entry counts as native unless it is excluded here. The result keeps
        // enum declaration order.
        it != AdPlacement.AI_CREDITS &&
            it != AdPlacement.DAILY_CHECK_IN &&
            it != AdPlacement.MAIN_BANNER &&
            it != AdPlacement.MINI_APP &&
            it != AdPlacement.INTRO_DEMO_PREMIUM &&
            it != AdPlacement.APP_OPEN &&
            it != AdPlacement.POOL
    }

/** Priority group of a placement; anything not listed falls into group 3. */
fun AdPlacement.group(): Int = when (this) {
    // MAIN_BANNER and POOL get groups here even though they are excluded from native placements.
    AdPlacement.STORIES -> 1
    AdPlacement.CHANNEL, AdPlacement.INTEPROST, AdPlacement.CHANNEL_OPEN -> 2
    AdPlacement.MAIN_BANNER -> 4
    AdPlacement.POOL -> 5
    AdPlacement.VIDEO_OVERLAY -> 6
    else -> 3
}
