/*
 * Wraps a Koin lookup of PreferenceHelper as a () -> PreferenceHelper, resolved only when invoked.
 */
package com.dalsaLix.manager.ads.helper.reward

import com.dalsaLix.storage.domain.storage.PreferenceHelper

import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class AdsRewardHelperPreferenceInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> PreferenceHelper by {
    /**
     * Each invoke queries the root scope afresh, passing the qualifier and optional parameters
     * through.
     */
    component.getKoin().scopeRegistry.rootScope.get<PreferenceHelper>(
        qualifier = qualifier,
        parameters = parameters,
    )
}
