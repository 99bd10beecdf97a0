package com.dalsaLix.storage.domain.model.connection

import kotlinx.serialization.Serializable

/** Вердикты по сетям, привязанные к загрузке устройства. */
@Serializable
data class NetworkVerdicts(
    /** Номер загрузки; -1, если неизвестен. */
    val bootCount: Int = -1,
    val bootWallTime: Long = 0L,
    val byNetwork: Map<String, NetworkVerdict> = emptyMap()
)
