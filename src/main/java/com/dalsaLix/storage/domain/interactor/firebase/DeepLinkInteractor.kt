/*
 * Forwards a short URL to the deep link repository unchanged and moves the subscription onto the
 * scheduler returned by schedulersProvider.io().
 */
package com.dalsaLix.storage.domain.interactor.firebase

import com.dalsaLix.storage.domain.repository.firebase.DeepLinkRepository
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider

class DeepLinkInteractor(private val deepLinkRepository: DeepLinkRepository, private val schedulersProvider: SchedulersProvider) {

    fun resolveLink(shortUrl: String) = deepLinkRepository.resolveLink(shortUrl)
            .subscribeOn(schedulersProvider.io())
}
