/*
 * Converts a Throwable raised while getting pinned chats into a failed Result<List<PinnedChat>>,
 * with the error built by the injected ErrorHandler.
 */
package com.dalsaLix.storage.data.repository.pinnedchats

import com.dalsaLix.storage.data.network.handlers.ErrorHandler
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.pinnedchats.PinnedChat

class PinnedChatsGetErrorMapper(private val errorHandler: ErrorHandler) :
    Function1<Throwable, Result<List<PinnedChat>>> {
    override fun invoke(p1: Throwable): Result<List<PinnedChat>> {
        return Result.error(errorHandler.handleError(p1))
    }
}
