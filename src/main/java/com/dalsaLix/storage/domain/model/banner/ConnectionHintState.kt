/*
 * Serializable hint progress whose defaults mean no snoozes, no snooze end and a seenDay of -1.
 */
package com.dalsaLix.storage.domain.model.banner

import kotlinx.serialization.Serializable

@Serializable
data class ConnectionHintState(
    val notNowCount: Int = 0,
    val snoozedUntil: Long = 0L,
    val seenDay: Long = -1L
)
