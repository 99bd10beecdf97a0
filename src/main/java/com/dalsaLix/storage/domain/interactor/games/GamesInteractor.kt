package com.dalsaLix.storage.domain.interactor.games

import com.dalsaLix.storage.domain.repository.games.GamesRepository
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider

class GamesInteractor(private val repository: GamesRepository,
                      private val schedulersProvider: SchedulersProvider) {

    /**
     * sessionId may be null and is forwarded as is. Results arrive on the IO thread unless the
     * caller adds observeOn.
     */
    fun submitRewardedAdsViewed(gameId: String, placement: String, adsProvider: String,
                                viewTime: Long, sessionId: String?) =
            repository.submitRewardedAdsViewed(gameId, placement, adsProvider, viewTime, sessionId)
                    .subscribeOn(schedulersProvider.io())

}
