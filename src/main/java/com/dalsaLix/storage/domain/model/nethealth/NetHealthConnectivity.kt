package com.dalsaLix.storage.domain.model.nethealth

/** The device's network and Telegram connection when a backend request failed. */
enum class NetHealthConnectivity(val rawName: String) {
    OFFLINE("offline"),
    ONLINE_TG_DISCONNECTED("online_tg_down"),
    ONLINE_TG_CONNECTED("online_tg_up");

    companion object {
        fun of(isNetworkOnline: Boolean, isConnectedToTelegram: Boolean): NetHealthConnectivity = when {
            !isNetworkOnline -> OFFLINE
            isConnectedToTelegram -> ONLINE_TG_CONNECTED
            else -> ONLINE_TG_DISCONNECTED
        }
    }
}
