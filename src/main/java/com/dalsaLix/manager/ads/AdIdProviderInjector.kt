/*
 * Resolves an AdIdProvider from the root scope of the component's Koin instance on every invoke,
 * passing the optional qualifier and parameter supplier through; no result is cached between
 * calls.
 */
package com.dalsaLix.manager.ads

import com.dalsaLix.storage.data.utils.system.AdIdProvider
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class AdIdProviderInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> AdIdProvider {
    override fun invoke(): AdIdProvider =
        component.getKoin().scopeRegistry.rootScope.get(AdIdProvider::class, qualifier, parameters)
}
