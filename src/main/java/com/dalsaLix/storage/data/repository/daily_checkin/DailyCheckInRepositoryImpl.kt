/*
 * Adapts the daily check-in backend to the domain layer: every method sends one request through
 * DailyCheckInApi and returns an RxJava Observable of Result. Each chain runs mapSuccess with the
 * Firebase functions handler first, sometimes converting the payload with the mappers, and then
 * handleError with the API handler, so both handlers apply to every call in that order. The three
 * ad-watch methods add a step between those two that stores the current time in
 * DailyCheckInPreferenceHelper when a success arrives. The remaining methods return the raw
 * JsonObject payload or a mapped model, and the class itself holds no mutable fields.
 */
package com.dalsaLix.storage.data.repository.daily_checkin

import com.dalsaLix.storage.data.mapper.daily_checkin.mapToApi
import com.dalsaLix.storage.data.mapper.daily_checkin.mapToDomain
import com.dalsaLix.storage.data.network.api.own.DailyCheckInApi
import com.dalsaLix.storage.data.network.handlers.impl.ApiErrorHandler
import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.request.daily_checkin.IncrementAdCounterRequest
import com.dalsaLix.storage.data.network.model.request.daily_checkin.SetCurrentDayRequest
import com.dalsaLix.storage.data.network.model.request.daily_checkin.WatchAdRequest
import com.dalsaLix.storage.data.network.model.request.daily_checkin.WatchAdSimpleRequest
import com.dalsaLix.storage.data.network.model.response.daily_checkin.GetCombinedStatusResponse
import com.dalsaLix.storage.data.network.model.response.daily_checkin.RewardResponse
import com.dalsaLix.storage.data.utils.extentions.handleError
import com.dalsaLix.storage.data.utils.extentions.mapSuccess
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.advertisement.isWebhookOnlyMode
import com.dalsaLix.storage.domain.model.daily_checkin.DailyCheckInAdType
import com.dalsaLix.storage.domain.model.daily_checkin.DailyCheckInReward
import com.dalsaLix.storage.domain.model.daily_checkin.DailyCheckInStatusWithReward
import com.dalsaLix.storage.domain.repository.daily_checkin.DailyCheckInRepository
import com.dalsaLix.storage.domain.storage.DailyCheckInPreferenceHelper
import com.dalsaLix.storage.domain.storage.PreferenceHelper

import io.reactivex.Observable

import kotlinx.serialization.json.JsonObject

class DailyCheckInRepositoryImpl(
    private val dailyCheckInApi: DailyCheckInApi,
    private val errorHandler: ApiErrorHandler,
    private val firebaseErrorHandler: FirebaseFunctionsErrorHandler,
    private val preferenceHelper: PreferenceHelper,
    private val dailyCheckInPreferenceHelper: DailyCheckInPreferenceHelper
) : DailyCheckInRepository {

    /**
     * A getter rather than a stored value, so isWebhookOnlyMode re-reads the preferences on every
     * status request and a changed setting applies without rebuilding the repository.
     */
    private val isWebhookOnly: Boolean
        get() = isWebhookOnlyMode(preferenceHelper)

    override fun getDailyCheckInStatusWithReward(): Observable<Result<DailyCheckInStatusWithReward>> {
        // The flag is evaluated when this method builds the request, not later when the Observable
        // is subscribed.
        return dailyCheckInApi.getDailyCheckInStatusWithReward(isWebhookOnly)
            .mapSuccess(firebaseErrorHandler) { response: GetCombinedStatusResponse -> Result.success(response.mapToDomain()) }
            .handleError(errorHandler)
    }

    override fun listRewards(): Observable<Result<List<DailyCheckInReward>>> {
        return dailyCheckInApi.listRewards()
            .mapSuccess(firebaseErrorHandler) { rewards: List<RewardResponse> -> Result.success(rewards.mapToDomain()) }
            .handleError(errorHandler)
    }

    override fun watchAd(adType: DailyCheckInAdType): Observable<Result<JsonObject>> {
        // The first request field is the fixed literal "cas" in every ad-related request here, and
        // adType is translated with mapToApi before sending.
        return dailyCheckInApi.watchAd(WatchAdRequest("cas", adType.mapToApi()))
            .mapSuccess(firebaseErrorHandler)
            .doOnNext { result ->
                if (result is Result.Success) {
                    // doOnNext sits upstream of handleError, so only Result.Success values coming
                    // out of mapSuccess stamp the time; errors turned into results later by
                    // handleError never reach this check.
                    dailyCheckInPreferenceHelper.setLastAdWatchTime(now())
                }
            }
            .handleError(errorHandler)
    }

    /**
     * Same chain as watchAd, with the caller's uuid added to the request; a successful reply
     * stamps the watch time the same way.
     */
    override fun watchAdSimple(adType: DailyCheckInAdType, uuid: String): Observable<Result<JsonObject>> {
        return dailyCheckInApi.watchAdSimple(
            WatchAdSimpleRequest("cas", adType.mapToApi(), uuid)
        )
            .mapSuccess(firebaseErrorHandler)
            .doOnNext { result ->
                if (result is Result.Success) {
                    dailyCheckInPreferenceHelper.setLastAdWatchTime(now())
                }
            }
            .handleError(errorHandler)
    }

    /**
     * Unlike the watch methods, a successful increment leaves the last ad watch time untouched,
     * and count is sent as given with no range check.
     */
    override fun incrementCounter(adType: DailyCheckInAdType, count: Int): Observable<Result<JsonObject>> {
        return dailyCheckInApi.incrementCounter(
            IncrementAdCounterRequest("cas", adType.mapToApi(), count)
        )
            .mapSuccess(firebaseErrorHandler)
            .handleError(errorHandler)
    }

    /**
     * The single rolled reward is converted to the domain model with mapToDomain inside
     * mapSuccess.
     */
    override fun rollSpecialReward(): Observable<Result<DailyCheckInReward>> {
        return dailyCheckInApi.rollSpecialReward()
            .mapSuccess(firebaseErrorHandler) { reward: RewardResponse -> Result.success(reward.mapToDomain()) }
            .handleError(errorHandler)
    }

    /** A decoded payload, even an empty object, means the reward was claimed. */
    override fun claimSpecialReward(): Observable<Result<Boolean>> {
        return dailyCheckInApi.claimSpecialReward()
            .mapSuccess(firebaseErrorHandler) { _: JsonObject -> Result.success(true) }
            .handleError(errorHandler)
    }

    /**
     * Uses the same WatchAdRequest as watchAd but a separate endpoint, and still records the watch
     * time on success, so the stored time cannot tell it apart from a real view.
     */
    override fun fakeWatchAd(adType: DailyCheckInAdType): Observable<Result<JsonObject>> {
        return dailyCheckInApi.fakeWatchAd(WatchAdRequest("cas", adType.mapToApi()))
            .mapSuccess(firebaseErrorHandler)
            .doOnNext { result ->
                if (result is Result.Success) {
                    dailyCheckInPreferenceHelper.setLastAdWatchTime(now())
                }
            }
            .handleError(errorHandler)
    }

    /**
     * This and the following reset and simulation methods send no arguments and pass the server's
     * JsonObject back without conversion.
     */
    override fun resetFull(): Observable<Result<JsonObject>> {
        return dailyCheckInApi.resetFull()
            .mapSuccess(firebaseErrorHandler)
            .handleError(errorHandler)
    }

    override fun resetCooldown(): Observable<Result<JsonObject>> {
        return dailyCheckInApi.resetCooldown()
            .mapSuccess(firebaseErrorHandler)
            .handleError(errorHandler)
    }

    /**
     * day is wrapped in SetCurrentDayRequest as given; zero, negative or oversized values are not
     * checked here.
     */
    override fun setCurrentDay(day: Int): Observable<Result<JsonObject>> {
        return dailyCheckInApi.setCurrentDay(SetCurrentDayRequest(day))
            .mapSuccess(firebaseErrorHandler)
            .handleError(errorHandler)
    }

    override fun resetFullSpecialRewards(): Observable<Result<JsonObject>> {
        return dailyCheckInApi.resetFullSpecialRewards()
            .mapSuccess(firebaseErrorHandler)
            .handleError(errorHandler)
    }

    override fun resetTodayViews(): Observable<Result<JsonObject>> {
        return dailyCheckInApi.resetTodayViews()
            .mapSuccess(firebaseErrorHandler)
            .handleError(errorHandler)
    }

    override fun simulateDayTransition(): Observable<Result<JsonObject>> {
        return dailyCheckInApi.simulateDayTransition()
            .mapSuccess(firebaseErrorHandler)
            .handleError(errorHandler)
    }
}
