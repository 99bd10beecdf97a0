/*
 * Resolves a link from a code, or finds one from an InstallFingerprint, by forwarding to the links
 * repository and moving the subscription onto the scheduler from schedulersProvider.io().
 */
package com.dalsaLix.storage.domain.interactor.links

import com.dalsaLix.storage.domain.model.links.InstallFingerprint
import com.dalsaLix.storage.domain.repository.links.LinksRepository
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider

class LinksInteractor(private val repository: LinksRepository,
                      private val schedulersProvider: SchedulersProvider) {

    fun resolveLink(code: String) = repository.resolveLink(code)
            .subscribeOn(schedulersProvider.io())

    fun findLink(fingerprint: InstallFingerprint) = repository.findLink(fingerprint)
            .subscribeOn(schedulersProvider.io())


}
