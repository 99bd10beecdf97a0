/*
 * Packages the Koin lookup for the resource manager as a function value that resolves from the
 * root scope only when called.
 */
package com.dalsaLix.utils.helper.daily_checkin

import com.dalsaLix.storage.domain.utils.system.ResourceManager
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

// Resolves ResourceManager from the root Koin scope.
class ResourceManagerLookup(
    val component: KoinComponent,
    val qualifier: Qualifier?,
    val function: (() -> ParametersHolder)?,
) : () -> ResourceManager? {
    /**
     * The qualifier chooses among named bindings, and null means the default one. Koin throws
     * instead of returning null when nothing matches.
     */
    override fun invoke(): ResourceManager {
        return component
            .getKoin()
            .scopeRegistry
            .rootScope
            .get(
                ResourceManager::class,
                qualifier,
                function
            )
    }
}
