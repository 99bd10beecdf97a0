package com.dalsaLix.storage.domain.repository.games

import com.dalsaLix.storage.domain.model.Result
import io.reactivex.Observable

interface GamesRepository {

    /**
     * sessionId may be null. viewTime is the only numeric one.
     */
    fun submitRewardedAdsViewed(
        gameId: String,
        placement: String,
        adsProvider: String,
        viewTime: Long,
        sessionId: String?
    ): Observable<Result<Unit>>
}
