package com.dalsaLix.storage.data.utils.serialization

import kotlinx.serialization.json.Json

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Helper for get global configuration Json from DI
 */
internal object JsonHelper : KoinComponent {
    /**
     * Resolved from Koin on first access, which fails if no Json is registered.
     */
    val globalJson: Json by inject()
}
