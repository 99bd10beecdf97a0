/*
 * Turns a root-scope lookup of the remote config interactor into a callable value, so resolution
 * waits until the first invoke and repeats on each later one.
 */
package com.dalsaLix.utils.helper.daily_checkin

import com.dalsaLix.storage.domain.interactor.firebase.RemoteConfigInteractor
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

// Resolves RemoteConfigInteractor from the root Koin scope.
class RemoteConfigInteractorLookup(
    val component: KoinComponent,
    val qualifier: Qualifier?,
    val function: (() -> ParametersHolder)?,
) : () -> RemoteConfigInteractor? {
    /**
     * Although the supertype allows null, this returns whatever get resolves or lets Koin's
     * missing-definition exception propagate.
     */
    override fun invoke(): RemoteConfigInteractor {
        return component
            .getKoin()
            .scopeRegistry
            .rootScope
            .get(
                RemoteConfigInteractor::class,
                qualifier,
                function
            )
    }
}
