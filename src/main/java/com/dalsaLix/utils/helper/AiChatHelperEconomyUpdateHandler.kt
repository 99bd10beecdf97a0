/*
 * Applies fetched economy data to AiChatHelper. On Success it updates the request limits from the
 * new data, stores it as economyData and records the fetch time in the bot preferences. On Error
 * it logs only when logs are enabled, and other Results are skipped.
 */
package com.dalsaLix.utils.helper

import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.ai.AiEconomyData
import com.dalsaLix.storage.domain.utils.system.StorageGateway

class AiChatHelperEconomyUpdateHandler : (Any) -> Unit {
    override fun invoke(data: Any) {
        // A non-Result input throws ClassCastException here.
        val r = data as Result<*>
        when (r) {
            is Result.Success -> AiChatHelper.also {
                val updatedData = r.data as AiEconomyData
                it.updateAiRequestLimits(updatedData)
                it.economyData = updatedData
                it.aiBotPreferenceHelper.lastEconomyDataFetchTime = now()
            }
            is Result.Error -> {
                val taggedTimber = AiChatHelper.taggedTimber
                if (StorageGateway.isLogsEnabled()) {
                    taggedTimber.timber.e("${taggedTimber.tagPrefix} update economy data error: ${r.error.errorMessage}")
                }
            }
            else -> {
                //skip
            }
        }
    }
}
