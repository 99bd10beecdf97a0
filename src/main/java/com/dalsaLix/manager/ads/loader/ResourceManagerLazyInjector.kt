/*
 * Function object that resolves the ResourceManager from Koin only when called, so a holder can
 * defer the lookup.
 */
package com.dalsaLix.manager.ads.loader

import com.dalsaLix.storage.domain.utils.system.ResourceManager

import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/** Resolves [ResourceManager] from the root Koin scope. */
internal class ResourceManagerLazyInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> ResourceManager {
    /**
     * Looks up again on every invocation; Koin throws if no definition matches the class and
     * qualifier.
     */
    override fun invoke(): ResourceManager = component.getKoin().scopeRegistry.rootScope.get(
        ResourceManager::class,
        qualifier,
        parameters,
    )
}
