package com.dalsaLix.storage.domain.model.nethealth

/** Kind of a failed backend request. */
enum class NetHealthFailureKind(val rawName: String) {
    NXDOMAIN("nxdomain"),
    TLS("tls"),
    CONNECT("connect"),
    TIMEOUT("timeout"),
    RESET("reset"),
    IO("io"),
}
