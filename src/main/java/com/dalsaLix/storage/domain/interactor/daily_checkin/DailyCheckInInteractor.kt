package com.dalsaLix.storage.domain.interactor.daily_checkin

import com.dalsaLix.storage.domain.model.daily_checkin.DailyCheckInAdType
import com.dalsaLix.storage.domain.repository.daily_checkin.DailyCheckInRepository
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import io.reactivex.Observable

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
     * Status request with no arguments. Like the other methods, it runs on the io scheduler and
     * its element type is left untyped to callers.
     */
    fun getDailyCheckInStatusWithReward(): Observable<*> =
        repository.getDailyCheckInStatusWithReward()
            .subscribeOn(schedulersProvider.io())

    /**
     * Отметить факт просмотра рекламы.
     *
     * @param type тип рекламы.
     */
    fun watchAd(type: DailyCheckInAdType): Observable<*> =
        repository.watchAd(type)
            .subscribeOn(schedulersProvider.io())

    /**
     * Отметить просмотр рекламы.
     *
     * @param type тип рекламы.
     * @param uuid идентификатор попытки.
     */
    fun watchAdSimple(type: DailyCheckInAdType, uuid: String): Observable<*> =
        repository.watchAdSimple(type, uuid)
            .subscribeOn(schedulersProvider.io())

    /**
     * Список наград.
     */
    fun listRewards(): Observable<*> =
        repository.listRewards()
            .subscribeOn(schedulersProvider.io())

    /**
     * Разыграть спецнаграду.
     */
    fun rollSpecialReward(): Observable<*> =
        repository.rollSpecialReward()
            .subscribeOn(schedulersProvider.io())

    /**
     * Получить спецнаграду.
     */
    fun claimSpecialReward(): Observable<*> =
        repository.claimSpecialReward()
            .subscribeOn(schedulersProvider.io())

    /**
     * Сбросить daily check-in полностью.
     */
    fun resetFull(): Observable<*> =
        repository.resetFull()
            .subscribeOn(schedulersProvider.io())

    /**
     * Увеличить счётчик на count.
     *
     * @param type тип рекламы.
     * @param count величина увеличения.
     */
    fun incrementCounter(type: DailyCheckInAdType, count: Int): Observable<*> =
        repository.incrementCounter(type, count)
            .subscribeOn(schedulersProvider.io())

    /**
     * Установить текущий день check-in'а.
     *
     * @param day номер дня.
     */
    fun setCurrentDay(day: Int): Observable<*> =
        repository.setCurrentDay(day)
            .subscribeOn(schedulersProvider.io())

    /**
     * Сбросить просмотры за сегодня.
     */
    fun resetTodayViews(): Observable<*> =
        repository.resetTodayViews()
            .subscribeOn(schedulersProvider.io())

    /**
     * Сбросить cooldown.
     */
    fun resetCooldown(): Observable<*> =
        repository.resetCooldown()
            .subscribeOn(schedulersProvider.io())

    /**
     * Симулировать смену дня.
     */
    fun simulateDayTransition(): Observable<*> =
        repository.simulateDayTransition()
            .subscribeOn(schedulersProvider.io())

    /**
     * Полный сброс спецнаград.
     */
    fun resetFullSpecialRewards(): Observable<*> =
        repository.resetFullSpecialRewards()
            .subscribeOn(schedulersProvider.io())

    /**
     * Фейковый просмотр рекламы.
     */
    fun fakeWatchAd(type: DailyCheckInAdType): Observable<*> =
        repository.fakeWatchAd(type)
            .subscribeOn(schedulersProvider.io())
}
