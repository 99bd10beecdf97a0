package com.dalsaLix.storage.domain.model.nethealth

/** Where the remote config that the app runs with came from. */
enum class NetHealthRcSource(val rawName: String) {
    FIREBASE("firebase"),
    OWN("own"),
    CACHE("cache"),
    DEFAULTS("defaults"),
}
