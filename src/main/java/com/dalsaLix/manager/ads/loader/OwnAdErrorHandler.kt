/*
 * Handles a thrown transport failure from an own-ad load in a waterfall attempt. It logs the
 * error, shows it on the view if one exists, reports an own-ad failure and then tells the loader
 * the provider errored.
 */
package com.dalsaLix.manager.ads.loader

import com.dalsaLix.manager.ads.waterfall.WaterfallAttemptState
import com.dalsaLix.storage.domain.model.advertisement.AdErrorClass
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.model.advertisement.AdsProvider
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.ui.base.mvp.base.BaseView

import org.telegram.messenger.FileLog

/** Handles a failed own ad load stream for a waterfall attempt. */
internal class OwnAdErrorHandler(
    private val viewState: BaseView?,
    private val loader: AdsLoader,
    private val placement: AdPlacement,
    private val provider: AdsProvider,
    private val attempt: WaterfallAttemptState,
    private val loadMethodName: String,
) : (Throwable) -> Unit {

    private fun handleError(error: Throwable) {
        error.timberErr()
        // An error without a message shows empty text; nothing is shown when viewState is null.
        viewState?.showErrorBulletin(error.message.orEmpty())

        val taggedTimber = loader.taggedTimber
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} $loadMethodName() | error | placement: $placement, error: $error"
            )
        }
        FileLog.e(error)

        // Stale attempts are not skipped here, unlike in the result handler: the failure is still
        // tracked and only flagged through isStale.
        loader.trackOwnAdFailure(
            placement = placement,
            provider = provider,
            reason = "own_ad_transport_error",
            message = error.message ?: error.javaClass.simpleName,
            aec = AdErrorClass.UNKNOWN,
            isStale = !loader.isAttemptValid(attempt),
        )

        // Called even for a stale attempt; it falls back to "Unknown error", while the analytics
        // message above falls back to the exception class name.
        loader.onProviderError(
            attempt,
            provider,
            error.message ?: "Unknown error",
        )
    }

    override fun invoke(error: Throwable) = handleError(error)
}
