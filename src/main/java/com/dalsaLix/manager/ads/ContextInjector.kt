/*
 * Each invoke repeats the lookup with the stored qualifier and parameter supplier, so a caller can
 * keep this function and fetch the Context only when needed; nothing is cached.
 */
package com.dalsaLix.manager.ads

import android.content.Context
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Resolves [Context] from the root Koin scope.
 */
class ContextInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> Context {
    override fun invoke(): Context =
        component.getKoin().scopeRegistry.rootScope.get(Context::class, qualifier, parameters)
}
