/*
 * Handles a thrown failure from refilling the own-ad pool. It logs and shows the error, resets the
 * loader's refill flags and tracks the failure with the time it took.
 */
package com.dalsaLix.manager.ads.loader

import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.model.advertisement.AdErrorClass
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.model.advertisement.AdsProvider
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.ui.base.mvp.base.BaseView

import org.telegram.messenger.FileLog

/**
 * Not tied to a waterfall attempt, so no provider error or verdict is recorded.
 */
internal class RefillOwnPoolErrorHandler(
    private val viewState: BaseView?,
    private val loader: AdsLoader,
    private val placement: AdPlacement,
    private val provider: AdsProvider,
    private val startedAtMs: Long,
) : (Throwable) -> Unit {

    private fun handleError(error: Throwable) {
        error.timberErr()
        viewState?.showErrorBulletin(error.message.orEmpty())
        // Cleared before blocking, so the loader no longer sees a refill in flight after this
        // failure.
        loader.isOwnPoolRefillInFlight = false
        loader.blockOwnPoolRefill()

        val taggedTimber = loader.taggedTimber
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} refillOwnPool() | error | placement: $placement, error: $error"
            )
        }
        FileLog.e(error)

        // loadDurationMs is the time since startedAtMs. For example, a start at 10_000 and a
        // failure at 13_500 give 3_500.
        loader.trackOwnAdFailure(
            placement = placement,
            provider = provider,
            reason = "own_ad_transport_error",
            message = error.message ?: error.javaClass.simpleName,
            aec = AdErrorClass.UNKNOWN,
            loadDurationMs = now() - startedAtMs,
        )
    }

    override fun invoke(error: Throwable) = handleError(error)
}
