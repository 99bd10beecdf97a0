package com.dalsaLix.storage.domain.repository.links

import com.dalsaLix.storage.domain.model.links.InstallFingerprint

import io.reactivex.Observable

/**
 * A link is found either from an InstallFingerprint or from a link string.
 */
interface LinksRepository {

    fun findLink(installFingerprint: InstallFingerprint): Observable<*>

    fun resolveLink(link: String): Observable<*>

}
