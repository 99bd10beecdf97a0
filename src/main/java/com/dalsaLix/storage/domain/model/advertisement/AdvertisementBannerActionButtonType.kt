/*
 * Banner action button types, each matched by its raw value.
 */
package com.dalsaLix.storage.domain.model.advertisement

enum class AdvertisementBannerActionButtonType(val rawValue: String) {
    CLOSE("close");

    companion object {
        /**
         * Null or unknown values give null.
         */
        fun fromRawValue(value: String?): AdvertisementBannerActionButtonType? = entries.firstOrNull { it.rawValue == value }
    }
}
