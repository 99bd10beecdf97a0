package com.dalsaLix.storage.domain.repository.pinnedchats

import io.reactivex.Observable

interface PinnedChatsRepository {

    /**
     * Takes no arguments. The result reads only as Any?.
     */
    fun getPinnedChats(): Observable<*>

}
