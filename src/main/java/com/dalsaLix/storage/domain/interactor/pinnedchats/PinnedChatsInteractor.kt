package com.dalsaLix.storage.domain.interactor.pinnedchats

import io.reactivex.Observable
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.pinnedchats.PinnedChat
import com.dalsaLix.storage.domain.repository.pinnedchats.PinnedChatsRepository
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider

/**
 * The chats that the backend pins to the chat list; subscribed on IO.
 */
class PinnedChatsInteractor(
    private val repository: PinnedChatsRepository,
    private val schedulersProvider: SchedulersProvider,
) {
    fun getPinnedChats(): Observable<Result<List<PinnedChat>>> = repository.getPinnedChats()
        .subscribeOn(schedulersProvider.io())
}

