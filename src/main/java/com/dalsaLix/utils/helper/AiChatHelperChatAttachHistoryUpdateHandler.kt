/*
 * Applies fetched chat attach-history options to AiChatHelper. On Success the list goes to
 * chatHistoryOptionsSubject subscribers, is saved with its fetch time in the chat preferences, and
 * each option icon is preloaded with Glide. On Error the message is logged only when logs are
 * enabled, and other Results are ignored.
 */
package com.dalsaLix.utils.helper

import com.bumptech.glide.Glide
import com.dalsaLix.storage.data.mapper.ai.chat.mapToPrefEntity
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.ai.chat.AiChatHistoryOption
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import org.telegram.messenger.ApplicationLoader

class AiChatHelperChatAttachHistoryUpdateHandler : (Any) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(result: Any) {
        val r = result as Result<*>
        when (r) {
            is Result.Success -> {
                // An unchecked cast: only the List type is verified, so a wrong element type fails
                // on first use as AiChatHistoryOption.
                val data = r.data as List<AiChatHistoryOption>
                AiChatHelper.also {
                    it.chatHistoryOptionsSubject.onNext(data)

                    it.aiChatPreferenceHelper.also { pref ->
                        pref.historyOptions = data.mapToPrefEntity()
                        pref.lastHistoryOptionsFetchTime = now()
                    }

                    data.forEach { option ->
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
                    taggedTimber.timber.e("${taggedTimber.tagPrefix} update chat attach history options error: ${r.error.errorMessage}")
                }
            }
            else -> {
                //skip
            }
        }
    }
}
