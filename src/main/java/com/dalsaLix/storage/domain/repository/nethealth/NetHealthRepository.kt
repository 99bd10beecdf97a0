/*
 * Submits a NetHealthSnapshot; the element type of the returned Observable is not specified.
 */
package com.dalsaLix.storage.domain.repository.nethealth

import com.dalsaLix.storage.domain.model.nethealth.NetHealthSnapshot

import io.reactivex.Observable

interface NetHealthRepository {

    fun submit(snapshot: NetHealthSnapshot): Observable<*>

}
