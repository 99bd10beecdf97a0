/*
 * Captures a Koin component, qualifier and parameter factory so that ProxyInteractor is resolved
 * at call time, not at construction.
 */
package com.dalsaLix.manager.connection

import com.dalsaLix.storage.domain.interactor.proxy.ProxyInteractor
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Lazy root-scope lookup of [ProxyInteractor].
 */
class ManagerProxyLookup(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> ProxyInteractor {

    /**
     * Koin's get throws when no matching definition exists in the root scope, so that error
     * surfaces on this call.
     */
    override fun invoke(): ProxyInteractor =
        component.getKoin().scopeRegistry.rootScope.get(
            ProxyInteractor::class,
            qualifier,
            parameters,
        )
}
