/*
 * Lazy provider of ResourceManager. It defers the lookup until invoke, then resolves from the Koin
 * root scope of the supplied component, using the optional qualifier and parameters factory when
 * given.
 */
package com.dalsaLix.utils.helper

import com.dalsaLix.storage.domain.utils.system.ResourceManager
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class BookmarksHelperResourceManagerInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier? = null,
    private val parameters: (() -> ParametersHolder)? = null
) : kotlin.Function0<com.dalsaLix.storage.domain.utils.system.ResourceManager?> {
    override fun invoke(): com.dalsaLix.storage.domain.utils.system.ResourceManager? {
        return component.getKoin().scopeRegistry.rootScope.get(ResourceManager::class, qualifier, parameters)
    }
}
