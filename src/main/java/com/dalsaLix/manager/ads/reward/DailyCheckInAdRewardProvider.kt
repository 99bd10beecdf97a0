/*
 * Records a watched ad for the daily check-in by mapping the ad kind to a DailyCheckInAdType and
 * submitting it through the interactor. On each successful result it resets the dismissal counter
 * and notes the accepted submission in DailyCheckInHelper. The two methods differ only in which
 * interactor call they make. The helper updates sit in doOnNext, so they run only once the caller
 * subscribes.
 */
package com.dalsaLix.manager.ads.reward

import com.dalsaLix.manager.ads.AdRewardedType
import com.dalsaLix.storage.domain.interactor.daily_checkin.DailyCheckInInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.daily_checkin.DailyCheckInAdType
import com.dalsaLix.utils.helper.daily_checkin.DailyCheckInHelper
import io.reactivex.Observable

class DailyCheckInAdRewardProvider(
  private val dailyCheckInInteractor: DailyCheckInInteractor
) {

    fun submitAdViewed(
      adsProvider: String,
      adRewardedType: AdRewardedType
    ): Observable<Result<*>> {
      // Each AdRewardedType maps to the DailyCheckInAdType with the same name.
      val type = when (adRewardedType) {
        AdRewardedType.INTERSTITIAL -> DailyCheckInAdType.INTERSTITIAL
        AdRewardedType.REWARDED -> DailyCheckInAdType.REWARDED
      }
      // The cast widens the interactor's stream to Result<*>. Failed results pass through
      // unchanged and trigger no helper updates.
      return (dailyCheckInInteractor.watchAd(type) as Observable<Result<*>>)
              .doOnNext { result ->
              if (result.isSuccess()) {
                DailyCheckInHelper.resetDismissalCounter()
                DailyCheckInHelper.noteAdSubmitAccepted()
              }
            }
    }

  /**
   * Submits the ad view through the interactor's simple variant, tagged with [uuid].
   */
  fun submitAdViewedSimple(
    adsProvider: String,
    adRewardedType: AdRewardedType,
    uuid: String,
  ): Observable<Result<*>> {
    val type = when (adRewardedType) {
      AdRewardedType.INTERSTITIAL -> DailyCheckInAdType.INTERSTITIAL
      AdRewardedType.REWARDED -> DailyCheckInAdType.REWARDED
    }
    // Same mapping and success handling as submitAdViewed, but the uuid is also passed to
    // watchAdSimple.
    return (dailyCheckInInteractor.watchAdSimple(type, uuid) as Observable<Result<*>>)
      .doOnNext { result ->
        if (result.isSuccess()) {
          DailyCheckInHelper.resetDismissalCounter()
          DailyCheckInHelper.noteAdSubmitAccepted()
        }
      }
  }
}
