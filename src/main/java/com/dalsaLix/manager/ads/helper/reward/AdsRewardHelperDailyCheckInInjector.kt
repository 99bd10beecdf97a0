/*
 * Wraps a Koin lookup of DailyCheckInInteractor as a () -> DailyCheckInInteractor, resolved only
 * when invoked.
 */
package com.dalsaLix.manager.ads.helper.reward

import com.dalsaLix.storage.domain.interactor.daily_checkin.DailyCheckInInteractor

import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class AdsRewardHelperDailyCheckInInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> DailyCheckInInteractor by {
    /**
     * The lookup runs again on every invoke, always against the root scope, with the given
     * qualifier and optional parameters.
     */
    component.getKoin().scopeRegistry.rootScope.get<DailyCheckInInteractor>(
        qualifier = qualifier,
        parameters = parameters,
    )
}
