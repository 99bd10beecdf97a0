package com.dalsaLix.storage.domain.repository.daily_checkin

import com.dalsaLix.storage.domain.model.daily_checkin.DailyCheckInAdType

import io.reactivex.Observable

/**
 * Every call returns a star-projected Observable, so results can be read only as Any?.
 */
interface DailyCheckInRepository {

    fun fakeWatchAd(adType: DailyCheckInAdType): Observable<*>
    /**
     * Unlike fakeWatchAd and watchAd, this variant also needs a screenId.
     */
    fun watchAdSimple(adType: DailyCheckInAdType, screenId: String): Observable<*>

    fun watchAd(adType: DailyCheckInAdType): Observable<*>
    fun getDailyCheckInStatusWithReward(): Observable<*>
    fun listRewards(): Observable<*>
    fun claimSpecialReward(): Observable<*>
    fun rollSpecialReward(): Observable<*>
    fun resetTodayViews(): Observable<*>
    fun resetCooldown(): Observable<*>
    fun resetFullSpecialRewards(): Observable<*>

    /**
     * requestAd is an Int passed together with the ad type.
     */
    fun incrementCounter(adType: DailyCheckInAdType, requestAd: Int): Observable<*>
    fun setCurrentDay(day: Int): Observable<*>
    fun resetFull(): Observable<*>
    fun simulateDayTransition(): Observable<*>

}
