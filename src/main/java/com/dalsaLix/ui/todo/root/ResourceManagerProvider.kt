/*
 * Looks up the resource manager in Koin's root scope on every invocation, with the stored
 * qualifier and parameter factory.
 */
package com.dalsaLix.ui.todo.root

import com.dalsaLix.storage.domain.utils.system.ResourceManager
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

// Resolves the resource manager from the Koin root scope
class ResourceManagerProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> Any? {

    /**
     * The return type is nullable, but the Koin lookup either returns an instance or throws, so
     * null is not produced here.
     */
    override fun invoke(): ResourceManager? {
        val scope = component.getKoin().scopeRegistry.rootScope
        return scope.get<ResourceManager>(qualifier = qualifier, parameters = parameters)
    }
}
