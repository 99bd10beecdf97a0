/*
 * Turns referral API responses into domain Results for two calls: redeeming an invitation code and
 * fetching the user's own link. Each call maps the response body in an RxJava map step, and
 * onErrorReturn then turns any stream error into Result.error through ApiErrorHandler, so
 * subscribers get a result instead of an error signal. Bodies that neither succeed nor match a
 * known refusal go to toReferralRefusal with the Firebase functions error handler.
 */
package com.dalsaLix.storage.data.repository.referral

import com.dalsaLix.storage.data.mapper.referral.toReferralRefusal
import com.dalsaLix.storage.data.network.api.own.ReferralApi
import com.dalsaLix.storage.data.network.handlers.impl.ApiErrorHandler
import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.handlers.model.GlobalApiErrorCode
import com.dalsaLix.storage.data.network.model.request.referral.SubmitInvitationRequest
import com.dalsaLix.storage.data.network.model.response.referral.CreateLinkResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.referral.InvitationResult
import com.dalsaLix.storage.domain.repository.referral.ReferralRepository
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import io.reactivex.Observable
import kotlinx.serialization.json.decodeFromJsonElement

class ReferralRepositoryImpl(
    private val referralPremiumApi: ReferralApi,
    private val errorHandler: ApiErrorHandler,
    private val firebaseErrorHandler: FirebaseFunctionsErrorHandler,
) : ReferralRepository {

    override fun submitInvitation(code: String): Observable<Result<InvitationResult>> =
        referralPremiumApi.submitInvitation(SubmitInvitationRequest(code))
            .map { body ->
                val errorCode = GlobalApiErrorCode.map(body.code)
                // Branches are tried in order, so success wins over any code; known refusals are
                // emitted as Result.success, not as errors.
                when {
                    body.isSuccess() -> Result.success(InvitationResult.Accepted)
                    // A code that is not found is refused without the server message.
                    errorCode == GlobalApiErrorCode.ERR_INVITATION_CODE_NOT_FOUND -> Result.success(
                        InvitationResult.Refused(errorCode.name, null),
                    )
                    // A null errorCode is never in the set, so this branch only runs with a
                    // non-null code; these refusals keep body.message.
                    errorCode in SHOWN_REFUSALS -> Result.success(
                        InvitationResult.Refused(errorCode!!.name, body.message),
                    )
                    else -> body.toReferralRefusal(firebaseErrorHandler)
                }
            }
            .onErrorReturn { error -> Result.error(errorHandler.handleError(error)) }

    /**
     * Needed because the link decoding below catches the general Exception type.
     */
    @Suppress("TooGenericExceptionCaught")
    override fun getMyLink(): Observable<Result<String>> =
        referralPremiumApi.getMyLink()
            .map { body ->
                val link = try {
                    // A failed body yields no link without trying to decode the payload.
                    if (body.isSuccess()) {
                        body.payload?.let {
                            JsonHelper.globalJson.decodeFromJsonElement<CreateLinkResponse?>(it)
                        }
                    } else {
                        null
                    }
                } catch (parsingError: Exception) {
                    // A payload that cannot be decoded is logged and treated as a missing link.
                    timberErr(parsingError)
                    null
                }

                // Success needs a decoded payload with a non-null link; otherwise even a
                // successful body falls through to refusal mapping.
                link?.link?.let { Result.success(it) }
                    ?: body.toReferralRefusal(firebaseErrorHandler)
            }
            .onErrorReturn { error -> Result.error(errorHandler.handleError(error)) }

    private companion object {
        // Refusal codes whose server message is passed on with the result
        val SHOWN_REFUSALS = setOf(
            GlobalApiErrorCode.ERR_INVITATION_CODE_EXPIRED,
            GlobalApiErrorCode.ERR_REFERRAL_SELF_INVITE,
            GlobalApiErrorCode.ERR_REFERRAL_ALREADY_INVITED,
            GlobalApiErrorCode.ERR_REFERRAL_LINK_NEWER_THAN_USER,
            GlobalApiErrorCode.ERR_REFERRAL_WINDOW_CLOSED,
        )
    }
}
