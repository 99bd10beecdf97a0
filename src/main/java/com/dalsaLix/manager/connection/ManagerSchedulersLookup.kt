/*
 * Defers fetching SchedulersProvider from Koin until invocation, keeping the qualifier and
 * parameter factory given at construction.
 */
package com.dalsaLix.manager.connection

import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Lazy root-scope lookup of [SchedulersProvider].
 */
class ManagerSchedulersLookup(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> SchedulersProvider {

    /**
     * A non-null parameter factory is passed through to Koin to supply the definition's
     * parameters; a null one passes no parameters.
     */
    override fun invoke(): SchedulersProvider =
        component.getKoin().scopeRegistry.rootScope.get(
            SchedulersProvider::class,
            qualifier,
            parameters,
        )
}
