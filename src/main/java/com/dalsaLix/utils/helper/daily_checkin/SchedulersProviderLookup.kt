/*
 * Gives callers a lazy accessor for the schedulers provider. Each invocation runs a root-scope
 * lookup instead of reusing a stored value.
 */
package com.dalsaLix.utils.helper.daily_checkin

import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

// Resolves SchedulersProvider from the root Koin scope.
class SchedulersProviderLookup(
    val component: KoinComponent,
    val qualifier: Qualifier?,
    val function: (() -> ParametersHolder)?,
) : () -> SchedulersProvider? {
    /**
     * The declared non-null result narrows the nullable supertype, and a missing definition
     * surfaces as a Koin exception.
     */
    override fun invoke(): SchedulersProvider {
        return component
            .getKoin()
            .scopeRegistry
            .rootScope
            .get(
                SchedulersProvider::class,
                qualifier,
                function
            )
    }
}
