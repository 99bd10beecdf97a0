/*
 * Resolves a short link by requesting it from the link host and parsing the redirect target into
 * deep link data. Any failure on the way, including an unexpected status or a missing header,
 * becomes an error result through the API error handler instead of ending the stream.
 */
package com.dalsaLix.storage.data.repository.deeplink

import com.dalsaLix.storage.common.AppConfiguration
import com.dalsaLix.storage.data.network.api.own.DeepLinkApi
import com.dalsaLix.storage.data.network.handlers.impl.ApiErrorHandler
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.deeplink.DeepLinkData
import com.dalsaLix.storage.domain.repository.firebase.DeepLinkRepository
import io.reactivex.Observable

class DeepLinkRepositoryImpl(
    private val deepLinkApi: DeepLinkApi,
    private val errorHandler: ApiErrorHandler,
    private val publicKey: String
) : DeepLinkRepository {

    private companion object {
    }

    override fun resolveLink(
        shortUrl: String
    ): Observable<Result<DeepLinkData>> {

        // The link host is an outside host, reached at its address setting.
        return deepLinkApi
            .headLocation(AppConfiguration.Api.outsideUrl(shortUrl.substringAfter("://")))
            .map { response ->
                val code = response.code()

                // Only a 301 or 302 redirect is accepted; any other code, for example a 200,
                // throws here and ends as an error result.
                if (code != 302 && code != 301) {
                    error("Unexpected response $code")
                }

                // The Location header holds the redirect target that is then parsed into deep link
                // data.
                response.headers()["Location"] ?: error("No Location header")
            }
            .map { Result.success(DeepLinkData.parseLink(it)) }
            .onErrorReturn(ResolveLinkErrorMapper(errorHandler))
    }
}
