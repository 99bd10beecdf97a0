/*
 * Requests the pinned chats and turns the reply into a Result through two mapper objects. Thrown
 * errors become error Results instead of ending the stream.
 */
package com.dalsaLix.storage.data.repository.pinnedchats

import com.dalsaLix.storage.data.network.api.own.PinnedChatsApi
import com.dalsaLix.storage.data.network.handlers.impl.ApiErrorHandler
import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.domain.repository.pinnedchats.PinnedChatsRepository
import com.dalsaLix.storage.domain.storage.PinnedChatsPreferenceHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.pinnedchats.PinnedChat
import io.reactivex.Observable

/**
 * Fetches the pinned chats; a successful fetch also replaces the cached list and its fetch time.
 */
class PinnedChatsRepositoryImpl(
    private val pinnedChatsApi: PinnedChatsApi,
    internal val preferenceHelper: PinnedChatsPreferenceHelper,
    private val firebaseErrorHandler: FirebaseFunctionsErrorHandler,
    private val errorHandler: ApiErrorHandler,
) : PinnedChatsRepository {

    /**
     * The success mapper gets this repository. preferenceHelper is internal, not private, so the
     * mapper in the same module can reach it.
     */
    override fun getPinnedChats(): Observable<Result<List<PinnedChat>>> =
        pinnedChatsApi.getPinnedChats()
            .map(PinnedChatsGetSuccessMapper(firebaseErrorHandler, this))
            .onErrorReturn(PinnedChatsGetErrorMapper(errorHandler))
}
