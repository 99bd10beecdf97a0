/*
 * Fetches news as an Observable whose element type is not specified.
 */
package com.dalsaLix.storage.domain.repository.news

import io.reactivex.Observable

interface NewsRepository {

    fun getNews(): Observable<*>

}
