/*
 * Looks up a link either from an install fingerprint or from a code, and both paths map their
 * response into a Result of LinkLookup through toLookup. A successful response gives Found when
 * the payload decodes to a target with both code and kind. It gives None when there is no payload
 * to read. Otherwise it gives the refusal that toReferralRefusal builds with the Firebase
 * functions handler. Exceptions thrown by either API stream are turned into error Results by the
 * API error handler, so subscribers receive a value instead of onError.
 */
package com.dalsaLix.storage.data.repository.links

import com.dalsaLix.storage.data.mapper.links.mapToRequest
import com.dalsaLix.storage.data.mapper.referral.toReferralRefusal
import com.dalsaLix.storage.data.network.api.own.LinksApi
import com.dalsaLix.storage.data.network.handlers.impl.ApiErrorHandler
import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.handlers.model.GlobalApiErrorCode
import com.dalsaLix.storage.data.network.model.request.links.ResolveLinkRequest
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.network.model.response.links.LinkTargetResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.links.InstallFingerprint
import com.dalsaLix.storage.domain.model.links.LinkLookup
import com.dalsaLix.storage.domain.repository.links.LinksRepository
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import io.reactivex.Observable
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

class LinksRepositoryImpl(
    private val linksApi: LinksApi,
    private val firebaseErrorHandler: FirebaseFunctionsErrorHandler,
    private val errorHandler: ApiErrorHandler
) : LinksRepository {

    override fun findLink(fingerprint: InstallFingerprint): Observable<Result<LinkLookup>> {
        return linksApi.findLink(fingerprint.mapToRequest())
            .map { response -> response.toLookup() }
            .onErrorReturn { throwable -> Result.error(errorHandler.handleError(throwable)) }
    }

    /**
     * Only the request differs from findLink: the code is sent as is in a ResolveLinkRequest, and
     * the same toLookup mapping and error fallback apply.
     */
    override fun resolveLink(code: String): Observable<Result<LinkLookup>> {
        return linksApi.resolveLink(ResolveLinkRequest(code = code))
            .map { response -> response.toLookup() }
            .onErrorReturn { throwable -> Result.error(errorHandler.handleError(throwable)) }
    }

    // A missing, null or empty payload, or a not-found/expired link error, means there is no link.
    private fun ApiBaseResponse<*>.toLookup(): Result<LinkLookup> = if (isSuccess()) {
        // Copying the property into a local lets the type checks below smart-cast it to JsonNull
        // or JsonObject.
        val payload = payload
        if (payload == null || payload is JsonNull || (payload is JsonObject && payload.isEmpty())) {
            Result.success(LinkLookup.None)
        } else run {
            val globalJson = JsonHelper.globalJson
            val response = try {
                if (isSuccess()) {
                    globalJson.decodeFromJsonElement(LinkTargetResponse.serializer().nullable, payload)
                } else null
            } catch (exception: Exception) {
                // A decoding exception is logged and becomes null, so a malformed payload yields
                // the refusal below rather than None.
                exception.timberErr()
                null
            }
            // Both fields must be non-null. A target with only a code or only a kind is treated
            // like a decode failure and is not reported as None.
            if (response?.code != null && response.kind != null) {
                Result.success(LinkLookup.Found(code = response.code, kind = response.kind))
            } else {
                toReferralRefusal(errorHandler = firebaseErrorHandler)
            }
        }
    } else when (GlobalApiErrorCode.map(code = code)) {
        GlobalApiErrorCode.ERR_LINK_NOT_FOUND,
        GlobalApiErrorCode.ERR_LINK_EXPIRED -> Result.success(LinkLookup.None)
        else -> toReferralRefusal(errorHandler = firebaseErrorHandler)
    }
}
