/*
 * Fetches the list of PinnedChat entries, wrapped in a Result and emitted by an Observable.
 */
package com.dalsaLix.storage.domain.repository.pinnedchats

import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.pinnedchats.PinnedChat
import io.reactivex.Observable

interface PinnedChatsRepository {

    fun getPinnedChats(): Observable<Result<List<PinnedChat>>>

}
