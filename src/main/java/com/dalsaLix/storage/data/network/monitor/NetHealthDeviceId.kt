package com.dalsaLix.storage.data.network.monitor

/** Net-health reports carry only the start of the device id: enough to tell reports of one device together. */
object NetHealthDeviceId {
    private const val PREFIX_LENGTH = 8

    fun prefixOf(deviceId: String?): String = deviceId.orEmpty().take(PREFIX_LENGTH)
}
