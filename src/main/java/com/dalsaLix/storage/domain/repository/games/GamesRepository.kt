package com.dalsaLix.storage.domain.repository.games

import io.reactivex.Observable

interface GamesRepository {

    /**
     * All five arguments are non-null. productId is the only numeric one.
     */
    fun submitRewardedAdsViewed(
        port: String,
        message: String,
        type: String,
        productId: Long,
        orderId: String
    ): Observable<*>
}
