/*
 * Holds the Koin component, qualifier and parameter factory, so a later call can fetch the
 * preference helper from the root scope.
 */
package com.dalsaLix.utils.helper.daily_checkin

import com.dalsaLix.storage.domain.storage.PreferenceHelper
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

// Resolves PreferenceHelper from the root Koin scope.
class PreferenceHelperLookup(
    val component: KoinComponent,
    val qualifier: Qualifier?,
    val function: (() -> ParametersHolder)?,
) : () -> PreferenceHelper? {
    /**
     * Returns a non-null value even though the function type it implements is nullable. Koin
     * throws if no matching definition exists.
     */
    override fun invoke(): PreferenceHelper {
        return component
            .getKoin()
            .scopeRegistry
            .rootScope
            .get(
                PreferenceHelper::class,
                qualifier,
                function
            )
    }
}
