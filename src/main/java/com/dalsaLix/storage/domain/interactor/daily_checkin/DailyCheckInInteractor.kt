package com.dalsaLix.storage.domain.interactor.daily_checkin

import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.daily_checkin.DailyCheckInAdType
import com.dalsaLix.storage.domain.model.daily_checkin.DailyCheckInReward
import com.dalsaLix.storage.domain.model.daily_checkin.DailyCheckInStatusWithReward
import com.dalsaLix.storage.domain.repository.daily_checkin.DailyCheckInRepository
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import io.reactivex.Observable
import kotlinx.serialization.json.JsonObject

/**
 * Each method only delegates to the repository and subscribes on the io scheduler. Nothing is
 * validated or cached here. A negative count or day reaches the repository unchanged, and each
 * subscription repeats the request. Results arrive off the main thread unless the caller adds
 * observeOn.
 */
class DailyCheckInInteractor(
    private val repository: DailyCheckInRepository,
    private val schedulersProvider: SchedulersProvider,
) {

    /**
     * Status request with no arguments. Like the other methods, it runs on the io scheduler.
     */
    fun getDailyCheckInStatusWithReward(): Observable<Result<DailyCheckInStatusWithReward>> =
        repository.getDailyCheckInStatusWithReward()
            .subscribeOn(schedulersProvider.io())

    /**
     * Отметить факт просмотра рекламы.
     *
     * @param type тип рекламы.
     */
    fun watchAd(type: DailyCheckInAdType): Observable<Result<JsonObject>> =
        repository.watchAd(type)
            .subscribeOn(schedulersProvider.io())

    /**
     * Отметить просмотр рекламы.
     *
     * @param type тип рекламы.
     * @param uuid идентификатор попытки.
     */
    fun watchAdSimple(type: DailyCheckInAdType, uuid: String): Observable<Result<JsonObject>> =
        repository.watchAdSimple(type, uuid)
            .subscribeOn(schedulersProvider.io())

    /**
     * Список наград.
     */
    fun listRewards(): Observable<Result<List<DailyCheckInReward>>> =
        repository.listRewards()
            .subscribeOn(schedulersProvider.io())

    /**
     * Разыграть спецнаграду.
     */
    fun rollSpecialReward(): Observable<Result<DailyCheckInReward>> =
        repository.rollSpecialReward()
            .subscribeOn(schedulersProvider.io())

    /**
     * Получить спецнаграду.
     */
    fun claimSpecialReward(): Observable<Result<Boolean>> =
        repository.claimSpecialReward()
            .subscribeOn(schedulersProvider.io())

    /**
     * Сбросить daily check-in полностью.
     */
    fun resetFull(): Observable<Result<JsonObject>> =
        repository.resetFull()
            .subscribeOn(schedulersProvider.io())

    /**
     * Увеличить счётчик на count.
     *
     * @param type тип рекламы.
     * @param count величина увеличения.
     */
    fun incrementCounter(type: DailyCheckInAdType, count: Int): Observable<Result<JsonObject>> =
        repository.incrementCounter(type, count)
            .subscribeOn(schedulersProvider.io())

    /**
     * Установить текущий день check-in'а.
     *
     * @param day номер дня.
     */
    fun setCurrentDay(day: Int): Observable<Result<JsonObject>> =
        repository.setCurrentDay(day)
            .subscribeOn(schedulersProvider.io())

    /**
     * Сбросить просмотры за сегодня.
     */
    fun resetTodayViews(): Observable<Result<JsonObject>> =
        repository.resetTodayViews()
            .subscribeOn(schedulersProvider.io())

    /**
     * Сбросить cooldown.
     */
    fun resetCooldown(): Observable<Result<JsonObject>> =
        repository.resetCooldown()
            .subscribeOn(schedulersProvider.io())

    /**
     * Симулировать смену дня.
     */
    fun simulateDayTransition(): Observable<Result<JsonObject>> =
        repository.simulateDayTransition()
            .subscribeOn(schedulersProvider.io())

    /**
     * Полный сброс спецнаград.
     */
    fun resetFullSpecialRewards(): Observable<Result<JsonObject>> =
        repository.resetFullSpecialRewards()
            .subscribeOn(schedulersProvider.io())

    /**
     * Фейковый просмотр рекламы.
     */
    fun fakeWatchAd(type: DailyCheckInAdType): Observable<Result<JsonObject>> =
        repository.fakeWatchAd(type)
            .subscribeOn(schedulersProvider.io())
}
