/*
 * Resolves a link string into DeepLinkData, returned as an Observable of Result.
 */
package com.dalsaLix.storage.domain.repository.firebase

import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.deeplink.DeepLinkData
import io.reactivex.Observable

interface DeepLinkRepository {

    fun resolveLink(link: String): Observable<Result<DeepLinkData>>

}
