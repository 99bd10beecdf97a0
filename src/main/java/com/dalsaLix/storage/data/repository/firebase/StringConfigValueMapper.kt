/*
 * Picks one string out of remote config data by configKey, taken from stringValues, and wraps it
 * in a success Result.
 */
package com.dalsaLix.storage.data.repository.firebase

import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.config.OwnRemoteValueType
import com.dalsaLix.storage.domain.model.config.RemoteConfigData

internal class StringConfigValueMapper(
    private val type: OwnRemoteValueType,
    private val key: String,
    private val configKey: String,
) : (RemoteConfigData) -> Result<String> {
    /**
     * If stringValues has no entry, error() throws IllegalStateException instead of returning a
     * Result. The message shows the type name and key, not configKey.
     */
    override fun invoke(config: RemoteConfigData): Result<String> =
        config.stringValues[configKey]?.let { Result.success(it) }
            ?: error("No ${type.name} found for key=$key in OwnRemoteConfig")
}
