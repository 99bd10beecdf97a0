/*
 * Looks up a navigation router in Koin's root scope each time it is invoked, using the stored
 * qualifier and parameter factory.
 */
package com.dalsaLix.ui.todo.root

import com.dalsaLix.navigation.common.router.base.NavigationRouter
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

// Resolves the navigation router from the Koin root scope
class NavigationRouterProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> Any {

    /**
     * This always uses the root scope rather than any scope of the given component, and Koin
     * throws if no matching definition exists.
     */
    override fun invoke(): Any {
        val scope = component.getKoin().scopeRegistry.rootScope
        return scope.get<NavigationRouter<*>>(qualifier = qualifier, parameters = parameters)
    }
}
