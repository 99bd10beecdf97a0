/*
 * Defers resolving the interactor until the function is called. Each call repeats the root-scope
 * lookup instead of keeping a reference here.
 */
package com.dalsaLix.utils.helper.daily_checkin

import com.dalsaLix.storage.domain.interactor.daily_checkin.DailyCheckInInteractor
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

// Resolves DailyCheckInInteractor from the root Koin scope.
class DailyCheckInInteractorLookup(
    val component: KoinComponent,
    val qualifier: Qualifier?,
    val function: (() -> ParametersHolder)?,
) : () -> DailyCheckInInteractor? {
    /**
     * This non-null override satisfies the nullable supertype. Parameters come from function only
     * when it is non-null, and a missing definition makes Koin throw.
     */
    override fun invoke(): DailyCheckInInteractor {
        return component
            .getKoin()
            .scopeRegistry
            .rootScope
            .get(
                DailyCheckInInteractor::class,
                qualifier,
                function
            )
    }
}
