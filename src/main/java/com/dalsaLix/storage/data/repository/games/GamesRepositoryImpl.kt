/*
 * Reports to the server that a rewarded ad was watched for a game, and returns the outcome as a
 * result stream. Replies are checked by the response mapper with the Firebase Functions error
 * handler, while thrown failures go to the error mapper with the API error handler.
 */
package com.dalsaLix.storage.data.repository.games

import com.dalsaLix.storage.data.network.api.own.GamesApi
import com.dalsaLix.storage.data.network.handlers.impl.ApiErrorHandler
import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.request.games.SubmitRewardedAdsRequest
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.repository.games.GamesRepository
import io.reactivex.Observable

class GamesRepositoryImpl(
    private val gamesApi: GamesApi,
    private val errorHandler: ApiErrorHandler,
    private val firebaseErrorHandler: FirebaseFunctionsErrorHandler
) : GamesRepository {

    override fun submitRewardedAdsViewed(
        gameId: String,
        placement: String,
        adsProvider: String,
        viewTime: Long,
        sessionId: String?
    ): Observable<Result<Unit>> {
        // The session id may be null and is passed into the request unchanged.
        val request = SubmitRewardedAdsRequest(gameId, placement, adsProvider, viewTime, sessionId)
        return gamesApi
            .submitRewardedAds(request)
            .map(SubmitRewardedAdsResponseMapper(firebaseErrorHandler))
            .onErrorReturn(SubmitRewardedAdsErrorMapper(errorHandler))

    }

}
