/*
 * Serializable x, y and z sensor reading, with whether the sensor was available.
 */
package com.dalsaLix.storage.domain.model.advertisement

import kotlinx.serialization.Serializable

@Serializable
data class AdSensorData(
    val x: Float,
    val y: Float,
    val z: Float,
    val available: Boolean,
) {
    /**
     * Same value as available.
     */
    val isStarted: Boolean get() = available
}
