/*
 * Plain holder for device details tied to an ad. Brand, model, family, OS version and open
 * timestamp are required, while battery, charging, brightness, sensors and advertising id may be
 * null.
 */
package com.dalsaLix.storage.domain.model.advertisement

data class AdDeviceInfo(
    val deviceBrand: String,
    val deviceModel: String,
    val deviceFamily: String,
    val osVersion: String,
    val battery: Int?,
    val isCharging: Boolean?,
    val brightness: Float?,
    val openTimestamp: Long,
    val accelerometer: AdSensorData?,
    val gyroscope: AdSensorData?,
    val advertisingId: String?,
)
