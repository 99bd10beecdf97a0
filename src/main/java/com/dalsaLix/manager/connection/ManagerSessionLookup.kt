/*
 * Packs a Koin component, qualifier and parameter factory into a no-argument function that yields
 * SessionInteractor on demand.
 */
package com.dalsaLix.manager.connection

import com.dalsaLix.storage.domain.interactor.auth.SessionInteractor
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Lazy root-scope lookup of [SessionInteractor].
 */
class ManagerSessionLookup(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> SessionInteractor {

    /**
     * Queries the root scope directly, so a definition registered only in a narrower scope is not
     * found here.
     */
    override fun invoke(): SessionInteractor =
        component.getKoin().scopeRegistry.rootScope.get(
            SessionInteractor::class,
            qualifier,
            parameters,
        )
}
