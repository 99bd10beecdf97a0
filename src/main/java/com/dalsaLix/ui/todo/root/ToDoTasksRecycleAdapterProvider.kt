/*
 * Looks up the tasks list adapter in Koin's root scope on each invocation, using the stored
 * qualifier and parameters.
 */
package com.dalsaLix.ui.todo.root

import com.dalsaLix.ui.todo.folder.adapter.ToDoTasksRecycleAdapter
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

// Resolves the tasks adapter from the Koin root scope
class ToDoTasksRecycleAdapterProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> ToDoTasksRecycleAdapter? {

    /**
     * The lookup repeats on every call; whether a fresh adapter or a shared one comes back depends
     * on how its Koin definition is registered.
     */
    override fun invoke(): ToDoTasksRecycleAdapter? {
        val scope = component.getKoin().scopeRegistry.rootScope
        return scope.get<ToDoTasksRecycleAdapter>(qualifier = qualifier, parameters = parameters)
    }
}
