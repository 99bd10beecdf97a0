/*
 * Looks up a LinkLookup either from an InstallFingerprint or by resolving a link string, each
 * returned as an Observable of Result.
 */
package com.dalsaLix.storage.domain.repository.links

import com.dalsaLix.storage.domain.model.links.InstallFingerprint

import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.links.LinkLookup
import io.reactivex.Observable

interface LinksRepository {

    fun findLink(installFingerprint: InstallFingerprint): Observable<Result<LinkLookup>>

    fun resolveLink(link: String): Observable<Result<LinkLookup>>

}
