/*
 * Submits invitation codes and fetches the current user's referral link, caching that link in
 * preferences per user id. Both Rx methods wrap their work in defer, so the account and user
 * checks run at subscription time on the io scheduler.
 */
package com.dalsaLix.storage.domain.interactor.referral

import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.manager.auth.AuthManager
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.repository.referral.ReferralRepository
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider

import com.dalsaLix.storage.domain.model.referral.InvitationResult
import io.reactivex.Observable

class ReferralInteractor(
    private val referralRepository: ReferralRepository,
    private val telegramGateway: TelegramGateway,
    private val authManager: AuthManager,
    private val preferenceHelper: PreferenceHelper,
    private val schedulersProvider: SchedulersProvider
) {

    fun submitInvitation(userId: Long, code: String): Observable<Result<InvitationResult>> {
        return Observable.defer {
            // The code is submitted only when the gateway's selected account and the logged-in
            // user both equal userId. Otherwise the stream completes without emitting, so the
            // caller gets no Result at all.
            if (telegramGateway.getSelectedAccountId() == userId &&
                authManager.getUser()?.id == userId
            ) {
                referralRepository.submitInvitation(code)
            } else {
                Observable.empty()
            }
        }.subscribeOn(schedulersProvider.io())
    }

    fun getMyLink(): Observable<Result<String>> {
        return Observable.defer {
            val userId = authManager.getUser()?.id
            val cached = userId?.let { getCachedMyLink(it) }
            if (cached != null) {
                Observable.just(Result.success(cached))
            } else {
                // After a cache miss, the link is saved only if the fetch succeeded and the
                // logged-in user is still the one read at subscription, so the link is not stored
                // under a user who changed mid-request.
                referralRepository.getMyLink()
                    .doOnNext { result ->
                        if (result is Result.Success && userId != null && authManager.getUser()?.id == userId) {
                            preferenceHelper.setReferralLink(userId, result.data)
                        }
                    }
            }
        }.subscribeOn(schedulersProvider.io())
    }

    fun getCachedMyLink(userId: Long): String? {
        // An empty stored string counts as no cache, so getMyLink fetches the link again.
        return preferenceHelper.getReferralLink(userId).takeIf { it.isNotEmpty() }
    }
}
