/*
 * Wraps a Koin lookup of AiCreditsInteractor as a () -> AiCreditsInteractor, so the interactor is
 * resolved only when the function is invoked.
 */
package com.dalsaLix.manager.ads.helper.reward

import com.dalsaLix.billing.domain.interactor.AiCreditsInteractor

import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class AdsRewardHelperAiCreditsInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> AiCreditsInteractor by {
    /**
     * Each call queries the root scope rather than any component scope, passing the qualifier and
     * parameters through unchanged.
     */
    component.getKoin().scopeRegistry.rootScope.get<AiCreditsInteractor>(
        qualifier = qualifier,
        parameters = parameters,
    )
}
