/*
 * Applies fetched chat settings options, grouped in a map of lists, to AiChatHelper. On Success
 * the map goes to chatSettingOptionsSubject subscribers, is saved with its fetch time in the chat
 * preferences, and every option icon across all groups is preloaded. On Error it logs only when
 * logs are enabled; other Results are skipped.
 */
package com.dalsaLix.utils.helper

import com.bumptech.glide.Glide
import com.dalsaLix.storage.data.mapper.ai.chat.mapToPrefEntity
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.ai.chat.AiChatSettingsOption
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import org.telegram.messenger.ApplicationLoader

class AiChatHelperChatSettingsUpdateHandler : (Any) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(result: Any) {
        val r = result as Result<*>
        when (r) {
            is Result.Success -> {
                // Only the Map type is checked at runtime; wrong key or value types surface later
                // when the values are used.
                val data = r.data as Map<*, List<AiChatSettingsOption>>
                AiChatHelper.also {
                    it.chatSettingOptionsSubject.onNext(data)

                    it.aiChatPreferenceHelper.also { pref ->
                        pref.settingsOptions = data.mapToPrefEntity()
                        pref.lastSettingsOptionsFetchTime = now()
                    }

                    // Flattening preloads the options of every group: groups of 2 and 3 options
                    // give 5 preloads.
                    data.values.flatten().forEach { option ->
                        Glide.with(ApplicationLoader.applicationContext)
                            .asDrawable()
                            .load(option.iconUrl)
                            .preload()
                    }
                }
            }
            is Result.Error -> {
                val taggedTimber = AiChatHelper.taggedTimber
                if (StorageGateway.isLogsEnabled()) {
                    taggedTimber.timber.e("${taggedTimber.tagPrefix} update chat settings options error: ${r.error.errorMessage}")
                }
            }
            else -> {
                //skip
            }
        }
    }
}
