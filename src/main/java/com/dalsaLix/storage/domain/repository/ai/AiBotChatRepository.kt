/*
 * Declares one call that loads the AI bot chat's actions as a list wrapped in Result.
 */
package com.dalsaLix.storage.domain.repository.ai

import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.ai.AiBotChatAction
import io.reactivex.Observable

interface AiBotChatRepository {
    fun getCommands(): Observable<Result<List<AiBotChatAction>>>
}
