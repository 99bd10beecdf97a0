/*
 * Wraps a Koin lookup of ResourceManager as a () -> ResourceManager, so it is resolved only when
 * the function is invoked.
 */
package com.dalsaLix.manager.ads.helper.reward

import com.dalsaLix.storage.domain.utils.system.ResourceManager

import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class AdsRewardHelperResourceManagerInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> ResourceManager by {
    /**
     * Every call queries the root scope rather than any component scope, passing the qualifier and
     * parameters through.
     */
    component.getKoin().scopeRegistry.rootScope.get<ResourceManager>(
        qualifier = qualifier,
        parameters = parameters,
    )
}
