/*
 * Declares the ad backend calls. They fetch an ad or a fallback ad for a placement and device,
 * promote a message, report ad lifecycle and click-action events, and upload media to a presigned
 * URL. Each call returns an RxJava Observable wrapping the domain Result type, except the upload,
 * which is a Completable.
 */
package com.dalsaLix.storage.domain.repository.advertisement

import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.advertisement.AdDeviceInfo
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.model.advertisement.AdProfileEvent
import com.dalsaLix.storage.domain.model.advertisement.AdvertisementClickActionData
import com.dalsaLix.storage.domain.model.advertisement.AdvertisementData
import com.dalsaLix.storage.domain.model.advertisement.PromoteChatInfo
import com.dalsaLix.storage.domain.model.advertisement.PromoteMediaInfo
import com.dalsaLix.storage.domain.model.advertisement.PromoteMessageType
import com.dalsaLix.storage.domain.model.advertisement.PromoteResult
import io.reactivex.Completable
import io.reactivex.Observable
import kotlinx.serialization.json.JsonObject

interface AdvertisementRepository {
    fun getAdvertisement(placement: AdPlacement, deviceInfo: AdDeviceInfo): Observable<Result<AdvertisementData>>

    fun getFallbackAdvertisement(placement: AdPlacement, deviceInfo: AdDeviceInfo): Observable<Result<AdvertisementData>>

    /**
     * messageText and mediaInfo are nullable, and messageType picks POST or STORY.
     */
    fun promote(chatInfo: PromoteChatInfo, messageId: Int, messageType: PromoteMessageType, messageText: String?, mediaInfo: PromoteMediaInfo?): Observable<Result<PromoteResult>>

    /**
     * timestamp may be null, as in the load, render, return and show calls.
     */
    fun trackClickAction(viewKey: String, clickAction: AdvertisementClickActionData, timestamp: Long?): Observable<Result<JsonObject>>

    /**
     * Cancellation is reported by the click action's hash alone, while undo takes the view key and
     * the whole click action.
     */
    fun trackClickActionCancelled(clickActionHash: String): Observable<Result<JsonObject>>

    fun trackClickActionUndo(viewKey: String, clickAction: AdvertisementClickActionData): Observable<Result<JsonObject>>

    /**
     * trackLoad, trackRender, trackReturn and trackShow share one signature: the view key plus an
     * optional token, timestamp, source and source timestamp.
     */
    fun trackLoad(viewKey: String, token: String?, timestamp: Long?, source: String?, sourceTimestamp: Long?): Observable<Result<JsonObject>>

    /**
     * Profile events go as one list with an optional token, and the result carries Unit instead of
     * a JSON object.
     */
    fun trackProfileEvents(events: List<AdProfileEvent>, token: String?): Observable<Result<Unit>>

    fun trackRender(viewKey: String, token: String?, timestamp: Long?, source: String?, sourceTimestamp: Long?): Observable<Result<JsonObject>>

    fun trackReturn(viewKey: String, token: String?, timestamp: Long?, source: String?, sourceTimestamp: Long?): Observable<Result<JsonObject>>

    fun trackShow(viewKey: String, token: String?, timestamp: Long?, source: String?, sourceTimestamp: Long?): Observable<Result<JsonObject>>

    /**
     * Takes the presigned URL, a local file path and the MIME type, and completes without a value.
     */
    fun uploadMediaToS3(presignedUrl: String, filePath: String, mimeType: String): Completable
}
