/*
 * Wraps the inputs for a later Koin lookup of StableConnectionPreferenceHelper in a no-argument
 * function, so resolution happens when it is called.
 */
package com.dalsaLix.manager.connection

import com.dalsaLix.storage.domain.storage.StableConnectionPreferenceHelper
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Lazy root-scope lookup of [StableConnectionPreferenceHelper].
 */
class SaveTrafficPreferenceLookup(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> StableConnectionPreferenceHelper {

    /**
     * Goes from the component's Koin instance to the root scope and fetches by class; Koin throws
     * if no matching definition is registered there.
     */
    override fun invoke(): StableConnectionPreferenceHelper =
        component.getKoin().scopeRegistry.rootScope.get(
            StableConnectionPreferenceHelper::class,
            qualifier,
            parameters,
        )
}
