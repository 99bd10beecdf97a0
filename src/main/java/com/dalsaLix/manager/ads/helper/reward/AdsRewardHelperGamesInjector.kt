/*
 * Wraps a Koin lookup of GamesInteractor as a () -> GamesInteractor, resolved only when the
 * function is invoked.
 */
package com.dalsaLix.manager.ads.helper.reward

import com.dalsaLix.storage.domain.interactor.games.GamesInteractor

import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class AdsRewardHelperGamesInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> GamesInteractor by {
    /**
     * Every invoke resolves from the root scope, using the stored qualifier and optional
     * parameters.
     */
    component.getKoin().scopeRegistry.rootScope.get<GamesInteractor>(
        qualifier = qualifier,
        parameters = parameters,
    )
}
