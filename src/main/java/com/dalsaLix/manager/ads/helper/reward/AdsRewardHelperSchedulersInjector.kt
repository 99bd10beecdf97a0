/*
 * Wraps a Koin lookup of SchedulersProvider as a () -> SchedulersProvider, so it is resolved only
 * when the function is invoked.
 */
package com.dalsaLix.manager.ads.helper.reward

import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider

import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class AdsRewardHelperSchedulersInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> SchedulersProvider by {
    /**
     * Each invoke queries the root scope rather than any component scope, with the stored
     * qualifier and optional parameters.
     */
    component.getKoin().scopeRegistry.rootScope.get<SchedulersProvider>(
        qualifier = qualifier,
        parameters = parameters,
    )
}
