/*
 * Lets StableConnectionPreferenceHelper be resolved from Koin when the function runs, using the
 * qualifier and parameter factory fixed at construction.
 */
package com.dalsaLix.manager.connection

import com.dalsaLix.storage.domain.storage.StableConnectionPreferenceHelper
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Lazy root-scope lookup of [StableConnectionPreferenceHelper].
 */
class ManagerStableConnectionLookup(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> StableConnectionPreferenceHelper {

    /**
     * Nothing is cached here: every invocation asks the root scope again and forwards the
     * qualifier and parameters as given.
     */
    override fun invoke(): StableConnectionPreferenceHelper =
        component.getKoin().scopeRegistry.rootScope.get(
            StableConnectionPreferenceHelper::class,
            qualifier,
            parameters,
        )
}
