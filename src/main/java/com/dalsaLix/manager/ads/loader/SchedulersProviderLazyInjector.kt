/*
 * Defers fetching the SchedulersProvider from Koin until the `() -> SchedulersProvider` is
 * invoked.
 */
package com.dalsaLix.manager.ads.loader

import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider

import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/** Resolves [SchedulersProvider] from the root Koin scope. */
internal class SchedulersProviderLazyInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> SchedulersProvider {
    /**
     * Null qualifier and parameters mean the unqualified definition with no arguments; each call
     * repeats the lookup.
     */
    override fun invoke(): SchedulersProvider = component.getKoin().scopeRegistry.rootScope.get(
        SchedulersProvider::class,
        qualifier,
        parameters,
    )
}
