/*
 * Supplies the billing manager on demand by querying the root Koin scope at each invocation, so
 * construction never touches the container.
 */
package com.dalsaLix.utils.helper.daily_checkin

import com.dalsaLix.billing.data.manager.PremiumBillingManager
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

// Resolves PremiumBillingManager from the root Koin scope.
class PremiumBillingManagerLookup(
    val component: KoinComponent,
    val qualifier: Qualifier?,
    val function: (() -> ParametersHolder)?,
) : () -> PremiumBillingManager? {
    /**
     * qualifier and function are passed straight through. A null qualifier means the unqualified
     * binding, a null function means no parameters, and a missing binding throws.
     */
    override fun invoke(): PremiumBillingManager {
        return component
            .getKoin()
            .scopeRegistry
            .rootScope
            .get(
                PremiumBillingManager::class,
                qualifier,
                function
            )
    }
}
