/*
 * Turns comma-separated day lists into an AppRatingConfig and substitutes a default list whenever
 * parsing fails; the defaults go through the same parsers, so an invalid default string throws as
 * soon as the companion initialises.
 */
package com.dalsaLix.storage.domain.model.rating

/**
 * Days on which the app-rating prompt and its follow-up may appear,
 * plus the switches for the whole flow and for the follow-up stage.
 */
data class AppRatingConfig(
    val promptDays: List<Int>,
    val followupDays: List<Int>,
    val isDisabled: Boolean,
    val isFollowupEnabled: Boolean,
) {
    companion object {
        val DEFAULT_PROMPT_DAYS = requireNotNull(parsePromptDays("1,3,7"))
        val DEFAULT_FOLLOWUP_DAYS = requireNotNull(parseFollowupDays("7,14,30"))

        fun parse(
            promptDays: String,
            followupDays: String,
            isDisabled: Boolean,
            isFollowupEnabled: Boolean,
        ) = AppRatingConfig(
            parsePromptDays(promptDays) ?: DEFAULT_PROMPT_DAYS,
            parseFollowupDays(followupDays) ?: DEFAULT_FOLLOWUP_DAYS,
            isDisabled,
            isFollowupEnabled,
        )

        /** May be 0. */
        fun parsePromptDays(value: String): List<Int>? = value.parseDays(0..Int.MAX_VALUE)

        /** Strictly positive. */
        fun parseFollowupDays(value: String): List<Int>? = value.parseDays(1..364)

        /**
         * Returns null if any item, after trimming, is not an integer or lies outside validSpan;
         * an empty string also gives null, since it splits into one blank item.
         */
        private fun String.parseDays(validSpan: IntRange): List<Int>? {
            val list = split(',')
                .map { it.trim().toIntOrNull() }
                .takeIf { it.all { d -> d != null && d in validSpan } }
                ?.requireNoNulls()
                ?: return null
            // Requires strictly increasing values: "1,3,7" passes, while "3,3" or "7,3" gives
            // null.
            return list.takeUnless { it.zipWithNext().any { (prev, next) -> next <= prev } }
        }
    }
}
