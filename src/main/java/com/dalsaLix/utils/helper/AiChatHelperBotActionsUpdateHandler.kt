/*
 * Applies a fetched list of bot actions to the shared AiChatHelper state. On Success it stores the
 * message-context subset, pushes the full list to subscribers of botActionsSubject, persists the
 * list and its fetch time in bot preferences, and preloads every action icon with Glide. On Error
 * it only logs, and only when logs are enabled; any other Result is skipped.
 */
package com.dalsaLix.utils.helper

import com.bumptech.glide.Glide
import com.dalsaLix.storage.data.mapper.ai.bot.mapToPrefEntity
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.ai.AiBotChatAction
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import org.telegram.messenger.ApplicationLoader

class AiChatHelperBotActionsUpdateHandler : (Any) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(result: Any) {
        val r = result as Result<*>
        when (r) {
            is Result.Success -> {
                // The cast only checks for List because of type erasure, so a wrong element type
                // fails later in filter or map, not here.
                val data = r.data as List<AiBotChatAction>
                AiChatHelper.also {
                    // Keeps the subset with isMessageAction set; for example, 5 actions with 2
                    // flagged leave 2 here while subscribers still get all 5.
                    AiChatHelper.messageContextActions = data.filter { actions -> actions.isMessageAction }

                    it.botActionsSubject.onNext(data)

                    it.aiBotPreferenceHelper.also { pref ->
                        pref.botActions = data.map { action -> action.mapToPrefEntity() }
                        pref.lastBotActionsFetchTime = now()
                    }

                    // Glide is bound to the application context, so these preloads do not depend
                    // on any screen's lifecycle.
                    data.forEach { action ->
                        Glide.with(ApplicationLoader.applicationContext)
                            .asDrawable()
                            .load(action.iconUrl)
                            .preload()
                    }
                }
            }
            is Result.Error -> {
                val taggedTimber = AiChatHelper.taggedTimber
                if (StorageGateway.isLogsEnabled()) {
                    taggedTimber.timber.e("${taggedTimber.tagPrefix} update bot actions error: ${r.error.errorMessage}")
                }
            }
            else -> {
                //skip
            }
        }
    }
}
