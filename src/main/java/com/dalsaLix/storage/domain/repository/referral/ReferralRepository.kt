package com.dalsaLix.storage.domain.repository.referral

import io.reactivex.Observable

interface ReferralRepository {

    fun getMyLink(): Observable<*>

    /**
     * The invitation is submitted as free text.
     */
    fun submitInvitation(text: String): Observable<*>

}
