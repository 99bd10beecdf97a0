/*
 * Wraps the lookup of the ads preference helper in a `() -> AdsPreferenceHelper`, so the instance
 * is fetched from Koin only when the function is called.
 */
package com.dalsaLix.manager.ads.loader

import com.dalsaLix.storage.domain.storage.AdsPreferenceHelper

import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/** Resolves [AdsPreferenceHelper] from the root Koin scope. */
internal class AdsPreferenceHelperLazyInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> AdsPreferenceHelper {
    /**
     * Null qualifier and parameters select the unqualified definition with no arguments; the
     * lookup runs again on each invocation.
     */
    override fun invoke(): AdsPreferenceHelper = component.getKoin().scopeRegistry.rootScope.get(
        AdsPreferenceHelper::class,
        qualifier,
        parameters,
    )
}
