/*
 * Declares the daily check-in calls: watching ads of a DailyCheckInAdType, reading status with
 * reward, listing, rolling and claiming rewards, and the reset, counter, day-setting and
 * day-transition calls. Every call returns an Observable of Result. Claiming and rolling rewards
 * return typed values. All of the ad, reset, counter, day and transition calls return a raw
 * JsonObject instead, so callers must read that payload themselves.
 */
package com.dalsaLix.storage.domain.repository.daily_checkin

import com.dalsaLix.storage.domain.model.daily_checkin.DailyCheckInAdType

import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.daily_checkin.DailyCheckInReward
import com.dalsaLix.storage.domain.model.daily_checkin.DailyCheckInStatusWithReward
import io.reactivex.Observable
import kotlinx.serialization.json.JsonObject

interface DailyCheckInRepository {

    fun fakeWatchAd(adType: DailyCheckInAdType): Observable<Result<JsonObject>>
    /**
     * Unlike fakeWatchAd and watchAd, this variant also needs a uuid.
     */
    fun watchAdSimple(adType: DailyCheckInAdType, uuid: String): Observable<Result<JsonObject>>

    fun watchAd(adType: DailyCheckInAdType): Observable<Result<JsonObject>>
    fun getDailyCheckInStatusWithReward(): Observable<Result<DailyCheckInStatusWithReward>>
    fun listRewards(): Observable<Result<List<DailyCheckInReward>>>
    /**
     * Claiming reports only a Boolean, while rolling returns the DailyCheckInReward itself.
     */
    fun claimSpecialReward(): Observable<Result<Boolean>>
    fun rollSpecialReward(): Observable<Result<DailyCheckInReward>>
    fun resetTodayViews(): Observable<Result<JsonObject>>
    fun resetCooldown(): Observable<Result<JsonObject>>
    fun resetFullSpecialRewards(): Observable<Result<JsonObject>>

    /**
     * count is an Int passed together with the ad type.
     */
    fun incrementCounter(adType: DailyCheckInAdType, count: Int): Observable<Result<JsonObject>>
    fun setCurrentDay(day: Int): Observable<Result<JsonObject>>
    fun resetFull(): Observable<Result<JsonObject>>
    fun simulateDayTransition(): Observable<Result<JsonObject>>

}
