package com.dalsaLix.storage.domain.repository.firebase

import io.reactivex.Observable

interface DeepLinkRepository {

    fun resolveLink(link: String): Observable<*>

}
