/*
 * Starts every advertisement repository call on the io scheduler, so callers need not pick one.
 * subscribeOn only moves where the upstream subscription begins; results arrive on whatever thread
 * the repository emits on unless the caller adds observeOn. Ad fetches, lifecycle tracking,
 * profile events, promotion and media upload pass through unchanged. The three click-action calls
 * are the exception: mapSuccess replaces their success payload with true.
 */
package com.dalsaLix.storage.domain.interactor.advertisement

import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.extensions.mapSuccess
import io.reactivex.Observable

import com.dalsaLix.storage.domain.model.advertisement.AdDeviceInfo
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.model.advertisement.AdvertisementClickActionData
import com.dalsaLix.storage.domain.model.advertisement.AdProfileEvent
import com.dalsaLix.storage.domain.model.advertisement.PromoteChatInfo
import com.dalsaLix.storage.domain.model.advertisement.PromoteMediaInfo
import com.dalsaLix.storage.domain.model.advertisement.PromoteMessageType
import com.dalsaLix.storage.domain.repository.advertisement.AdvertisementRepository
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider

/**
 * Both dependencies are constructor-injected and the class keeps no state of its own, so one
 * instance can serve several callers.
 */
class AdvertisementInteractor(
    private val repository: AdvertisementRepository,
    private val schedulersProvider: SchedulersProvider
) {
    /**
     * Nothing is cached, retried or transformed here; the repository's stream is returned with
     * only the scheduler added.
     */
    fun getAdvertisement(placement: AdPlacement, deviceInfo: AdDeviceInfo) = 
        repository.getAdvertisement(placement, deviceInfo)
        .subscribeOn(schedulersProvider.io())
    
    /**
     * A separate repository entry for the fallback ad; this class does not decide when to fall
     * back, so the caller chooses between it and getAdvertisement.
     */
    fun getFallbackAdvertisement(placement: AdPlacement, deviceInfo: AdDeviceInfo) = 
        repository.getFallbackAdvertisement(placement, deviceInfo)
        .subscribeOn(schedulersProvider.io())
    
    /**
     * source, sourceId and reportTo default to null, but timestamp has no default and must be
     * passed, even as null. To skip the defaults, pass timestamp by name.
     */
    fun trackLoad(viewKey: String, source: String? = null, sourceId: Long? = null, reportTo: String? = null, timestamp: Long?) = 
        repository.trackLoad(viewKey, source, sourceId, reportTo, timestamp)
        .subscribeOn(schedulersProvider.io())
    
    /**
     * Unlike trackLoad and trackShow, none of these parameters has a default, so every one must be
     * given.
     */
    fun trackRender(viewKey: String, source: String?, sourceId: Long?, reportTo: String?, timestamp: Long?) = 
        repository.trackRender(viewKey, source, sourceId, reportTo, timestamp)
        .subscribeOn(schedulersProvider.io())
    
    /**
     * Same default rules as trackLoad: timestamp still has to be supplied, usually by name.
     */
    fun trackShow(viewKey: String, source: String? = null, sourceId: Long? = null, reportTo: String? = null, timestamp: Long?) = 
        repository.trackShow(viewKey, source, sourceId, reportTo, timestamp)
        .subscribeOn(schedulersProvider.io())
    
    fun trackReturn(viewKey: String, source: String?, sourceId: Long?, reportTo: String?, timestamp: Long?) = 
        repository.trackReturn(viewKey, source, sourceId, reportTo, timestamp)
        .subscribeOn(schedulersProvider.io())
    
    /**
     * The whole list goes to the repository in one call and is not checked for emptiness here;
     * viewKey may be null, unlike the per-view tracking calls.
     */
    fun trackProfileEvents(events: List<AdProfileEvent>, viewKey: String?) = 
        repository.trackProfileEvents(events, viewKey)
        .subscribeOn(schedulersProvider.io())
    
    /** True once the backend took the event; the tracker keeps an event until then. */
    fun trackClickAction(viewKey: String, clickAction: AdvertisementClickActionData, msElapsed: Long?): Observable<Result<Boolean>> =
        repository.trackClickAction(viewKey, clickAction, msElapsed)
        .mapSuccess { true }
        .subscribeOn(schedulersProvider.io())
    
    /**
     * Uses the same mapping as trackClickAction: a success payload becomes true, and other Result
     * states are left to mapSuccess.
     */
    fun trackClickActionUndo(viewKey: String, clickAction: AdvertisementClickActionData): Observable<Result<Boolean>> =
        repository.trackClickActionUndo(viewKey, clickAction)
        .mapSuccess { true }
        .subscribeOn(schedulersProvider.io())
    
    /**
     * The cancellation is identified by hash alone, without a viewKey or click data.
     */
    fun trackClickActionCancelled(hash: String): Observable<Result<Boolean>> =
        repository.trackClickActionCancelled(hash)
        .mapSuccess { true }
        .subscribeOn(schedulersProvider.io())
    
    /**
     * All arguments reach the repository as given; the nullable sheetId and mediaInfo are not
     * checked here.
     */
    fun promote(
        chatInfo: PromoteChatInfo,
        priority: Int,
        messageType: PromoteMessageType,
        sheetId: String?,
        mediaInfo: PromoteMediaInfo?
    ) = repository.promote(chatInfo, priority, messageType, sheetId, mediaInfo)
        .subscribeOn(schedulersProvider.io())

    /**
     * The presigned URL is passed through unchanged. S3 presigned URLs expire, so one obtained
     * earlier must still be valid when the upload runs.
     */
    fun uploadMediaToS3(
        presignedUrl: String,
        filePath: String,
        mimeType: String
    ) = repository.uploadMediaToS3(presignedUrl, filePath, mimeType)
        .subscribeOn(schedulersProvider.io())
}
