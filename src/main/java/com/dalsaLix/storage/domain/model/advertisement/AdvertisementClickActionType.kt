/*
 * Click action types of an own ad, each matched by its raw value.
 */
package com.dalsaLix.storage.domain.model.advertisement

enum class AdvertisementClickActionType(val rawValue: String) {
    START_BOT("start_bot"),
    SUBSCRIBE_CHANNEL("subscribe_channel"),
    JOIN_GROUP("join_group"),
    OPEN_MINI_APP("open_mini_app");

    companion object {
        /**
         * Exact, case-sensitive match; null or unknown values give null.
         */
        fun fromRawValue(value: String?): AdvertisementClickActionType? = entries.firstOrNull { it.rawValue == value }
    }
}
