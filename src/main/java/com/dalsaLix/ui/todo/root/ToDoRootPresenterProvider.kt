/*
 * Looks up the root presenter in Koin's root scope each time it is invoked.
 */
package com.dalsaLix.ui.todo.root

import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

// Resolves the presenter from the Koin root scope
class ToDoRootPresenterProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> Any? {

    /**
     * A null parameters lambda means the definition is resolved with no injected parameters; a
     * missing definition makes Koin throw.
     */
    override fun invoke(): ToDoRootPresenter? {
        val scope = component.getKoin().scopeRegistry.rootScope
        return scope.get<ToDoRootPresenter>(qualifier = qualifier, parameters = parameters)
    }
}
