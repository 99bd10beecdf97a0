/*
 * Function object that defers a Koin lookup of the ad id provider until it is invoked, so holding
 * it costs nothing beforehand.
 */
package com.dalsaLix.manager.ads.loader

import com.dalsaLix.storage.data.utils.system.AdIdProvider

import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/** Resolves [AdIdProvider] from the root Koin scope. */
internal class AdIdProviderLazyInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> AdIdProvider {
    /**
     * Repeats the lookup on each call with the stored qualifier and parameters; Koin throws if no
     * matching definition exists.
     */
    override fun invoke(): AdIdProvider = component.getKoin().scopeRegistry.rootScope.get(
        AdIdProvider::class,
        qualifier,
        parameters,
    )
}
