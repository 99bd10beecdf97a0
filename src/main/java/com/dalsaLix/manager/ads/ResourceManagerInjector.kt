/*
 * Resolves ResourceManager from the Koin root scope of the given component on each invoke, using
 * the optional qualifier and parameter supplier; no instance is stored between calls.
 */
package com.dalsaLix.manager.ads

import com.dalsaLix.storage.domain.utils.system.ResourceManager
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class ResourceManagerInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> ResourceManager {
    override fun invoke(): ResourceManager =
        component.getKoin().scopeRegistry.rootScope.get(ResourceManager::class, qualifier, parameters)
}
