/*
 * Turns any failure raised while resolving a link into an error result whose error comes from the
 * given handler.
 */
package com.dalsaLix.storage.data.repository.deeplink

import com.dalsaLix.storage.data.network.handlers.ErrorHandler
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.deeplink.DeepLinkData

class ResolveLinkErrorMapper(
    private val errorHandler: ErrorHandler
): (Throwable) -> Result<DeepLinkData> {
    override fun invoke(throwable: Throwable): Result<DeepLinkData> =
        Result.error(errorHandler.handleError(throwable))
}
