package com.dalsaLix.storage.domain.model.config

/** Value types of the app's own remote config. */
enum class OwnRemoteValueType {
    BOOLEAN,
    LONG,
    STRING,
}
