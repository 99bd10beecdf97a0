/*
 * Turns a Koin component plus an optional qualifier and parameter factory into a function that
 * fetches AppConfigPreferenceHelper only when called.
 */
package com.dalsaLix.manager.connection

import com.dalsaLix.storage.domain.storage.AppConfigPreferenceHelper
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Lazy root-scope lookup of [AppConfigPreferenceHelper].
 */
class ManagerAppConfigLookup(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> AppConfigPreferenceHelper {

    /**
     * Each call repeats the lookup in the root scope and forwards the qualifier and parameters
     * unchanged; a null qualifier means the unqualified definition.
     */
    override fun invoke(): AppConfigPreferenceHelper =
        component.getKoin().scopeRegistry.rootScope.get(
            AppConfigPreferenceHelper::class,
            qualifier,
            parameters,
        )
}
