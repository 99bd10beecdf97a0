/*
 * Classifies notification intentions from text.
 */
package com.dalsaLix.storage.domain.model.notification

enum class NotificationIntentionType {
    PUSH,
    UNKNOWN;

    companion object {
        /**
         * Names match ignoring case, so "push" gives PUSH, while null or any other text gives
         * UNKNOWN.
         */
        fun map(value: String?): NotificationIntentionType =
            entries.find { it.name.equals(value, true) } ?: UNKNOWN
    }
}
