/*
 * Acts as a deferred provider for the check-in preference helper. Nothing is resolved at
 * construction, and every invocation asks the root scope again.
 */
package com.dalsaLix.utils.helper.daily_checkin

import com.dalsaLix.storage.domain.storage.DailyCheckInPreferenceHelper
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

// Resolves DailyCheckInPreferenceHelper from the root Koin scope.
class DailyCheckInPreferenceHelperLookup(
    val component: KoinComponent,
    val qualifier: Qualifier?,
    val function: (() -> ParametersHolder)?,
) : () -> DailyCheckInPreferenceHelper? {
    /**
     * A null qualifier picks the default binding, and the optional function lets Koin build
     * parameters lazily. An absent binding raises an exception instead of returning null.
     */
    override fun invoke(): DailyCheckInPreferenceHelper {
        return component
            .getKoin()
            .scopeRegistry
            .rootScope
            .get(
                DailyCheckInPreferenceHelper::class,
                qualifier,
                function
            )
    }
}
