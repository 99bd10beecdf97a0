package com.dalsaLix.storage.domain.model.advertisement

/** Class of an ad load failure; rawName is the value sent to analytics. */
enum class AdErrorClass(val rawName: String) {
    NO_FILL("no_fill"),
    NETWORK("network"),
    CONFIG("config"),
    AUTH("auth"),
    BACKEND("backend"),
    CLIENT_TIMEOUT("client_timeout"),
    CLIENT_CANCEL("client_cancel"),
    UNKNOWN("unknown"),
}
