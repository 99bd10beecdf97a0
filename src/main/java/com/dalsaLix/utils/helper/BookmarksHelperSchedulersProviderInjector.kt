/*
 * Lazy provider of SchedulersProvider. Each invoke resolves it from the Koin root scope of the
 * supplied component, passing through the optional qualifier and parameters. Construction performs
 * no lookup, so the binding only has to exist by the first call.
 */
package com.dalsaLix.utils.helper

import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class BookmarksHelperSchedulersProviderInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier? = null,
    private val parameters: (() -> ParametersHolder)? = null
) : kotlin.Function0<com.dalsaLix.storage.domain.utils.rx.SchedulersProvider?> {
    override fun invoke(): com.dalsaLix.storage.domain.utils.rx.SchedulersProvider? {
        return component.getKoin().scopeRegistry.rootScope.get(SchedulersProvider::class, qualifier, parameters)
    }
}
