/*
 * Wraps an optional CAS native loader so an in-flight load can be cancelled and shown native
 * content released. cancel acts only when the active provider is CAS or unspecified, cancelling is
 * enabled, and the loader is currently loading. After cancelling, the loader is dropped, so later
 * cancel calls just log and return. destroy works on the holder's content independently of the
 * loader.
 */
package com.dalsaLix.manager.ads.loader

import com.velvovik.sdk.nativead.CASNativeLoader
import com.dalsaLix.feature.advertisement.data.AdHolder
import com.dalsaLix.storage.domain.model.advertisement.AdsProvider
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber

class AdLoaderWrapper(
    casLoader: CASNativeLoader?,
    private val canCancelLoad: Boolean = CAN_CANCEL_CAS_LOAD,
) {
    private val taggedTimber = TaggedTimber("Ads LOADER Wrapper")

    /**
     * Readable from outside and set only here, it becomes null after a successful cancel.
     */
    var casLoader: CASNativeLoader? = casLoader
        private set

    fun cancel(activeProvider: AdsProvider? = null) {
        // A null provider is treated like CAS and goes on to the checks below.
        if (activeProvider != null && activeProvider != AdsProvider.AdsProviderCas) {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} cancel() | skip casLoader, activeProvider: ${activeProvider.rawName}")
            }
            return
        }

        val loader = casLoader
        // With the default CAN_CANCEL_CAS_LOAD of false, every cancel returns here unless true is
        // passed to the constructor.
        if (!canCancelLoad || loader == null || !loader.isLoading) {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d(
                    "${taggedTimber.tagPrefix} cancel() | not cancelled, canCancelLoad: $canCancelLoad, casLoader=$loader isLoading=${loader?.isLoading}",
                )
            }
            return
        }

        loader.cancelLoad()
        // Drops the cancelled loader so it is not used again through casLoader.
        casLoader = null
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} cancel() | request cancelled, loader retired")
        }
    }

    fun destroy(holder: AdHolder?) {
        // A null holder or one without CAS content returns without logging.
        val casContent = holder?.casNativeContent ?: return
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} destroy() | casNativeContent: $casContent")
        }
        // Clears the impression listener before destroying the content.
        casContent.setOnImpressionListener(null)
        casContent.destroy()
    }

    companion object {
        val CAN_CANCEL_CAS_LOAD = false
    }
}
