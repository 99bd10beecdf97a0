/*
 * Function object that fetches the Android Context from Koin only when invoked, rather than at
 * construction.
 */
package com.dalsaLix.manager.ads.loader

import android.content.Context

import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/** Resolves [Context] from the root Koin scope. */
internal class ContextLazyInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> Context {
    /**
     * Each call performs a new root-scope lookup using the stored qualifier and parameters.
     */
    override fun invoke(): Context = component.getKoin().scopeRegistry.rootScope.get(
        Context::class,
        qualifier,
        parameters,
    )
}
