/*
 * Fetches the caller's own link as a String and submits invitation text, which yields an
 * InvitationResult.
 */
package com.dalsaLix.storage.domain.repository.referral

import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.referral.InvitationResult
import io.reactivex.Observable

interface ReferralRepository {

    fun getMyLink(): Observable<Result<String>>

    fun submitInvitation(text: String): Observable<Result<InvitationResult>>

}
