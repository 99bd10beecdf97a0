/*
 * Gives callers a SchedulersProvider through a function object: every invoke looks it up again in
 * the Koin root scope, forwarding the stored qualifier and parameter supplier without caching the
 * result.
 */
package com.dalsaLix.manager.ads

import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class SchedulersProviderInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> SchedulersProvider {
    override fun invoke(): SchedulersProvider =
        component.getKoin().scopeRegistry.rootScope.get(SchedulersProvider::class, qualifier, parameters)
}
