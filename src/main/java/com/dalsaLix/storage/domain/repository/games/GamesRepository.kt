package com.dalsaLix.storage.domain.repository.games

import com.dalsaLix.storage.domain.model.Result
import io.reactivex.Observable

interface GamesRepository {

    /**
     * orderId may be null. productId is the only numeric one.
     */
    fun submitRewardedAdsViewed(
        port: String,
        message: String,
        type: String,
        productId: Long,
        orderId: String?
    ): Observable<Result<Unit>>
}
