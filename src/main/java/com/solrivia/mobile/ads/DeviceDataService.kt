/*
 * Declares where ad requests get device facts: a suspending read of DeviceData and the screen size
 * in dp.
 */
package com.solrivia.mobile.ads

/** The device facts that ad requests carry. */
interface DeviceDataService {
    suspend fun getDeviceData(): DeviceData

    /** Screen width and height in dp. */
    fun getScreenVirtualWidthAndHeight(): Pair<Int, Int>
}

/**
 * Serialized with kotlinx.serialization. Carrier, network and ID fields may be null, while
 * limitAdTrackingEnabled and mediationSource always have a value.
 */
@kotlinx.serialization.Serializable
data class DeviceData(
    val pxRatio: Float,
    val pxWidth: Int,
    val pxHeight: Int,
    val make: String,
    val model: String,
    val hardware: String,
    val os: String,
    val osVersion: String,
    val language: String,
    val userAgent: String,
    val mccMnc: String?,
    val carrier: String?,
    val connectionType: Int?,
    val adId: String?,
    val limitAdTrackingEnabled: Boolean,
    val uniqueIdentifier: String?,
    val mediationSource: String,
    val appSetId: String?,
    val appSetIdScope: Int?,
)
