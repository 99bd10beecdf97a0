package com.dalsaLix.storage.data.network.model.request.advertisement

import kotlinx.serialization.Serializable

/** The placement asking for an ad, and the device signals the backend picks it by. */
@Serializable
data class AdvertisementRequest(
    val placement: String,
    val deviceBrand: String,
    val deviceModel: String,
    val deviceFamily: String,
    val os: String,
    val osVersion: String,
    val battery: Int?,
    val isCharging: Boolean?,
    val brightness: Float?,
    val timestamp: Long,
    val accelerometer: SensorDataRequest?,
    val gyroscope: SensorDataRequest?,
)

@Serializable
data class SensorDataRequest(
    val x: Float,
    val y: Float,
    val z: Float,
    val isStarted: Boolean,
)
