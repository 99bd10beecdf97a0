/*
 * Acts as a no-argument supplier of AdsPreferenceHelper: each invoke repeats the lookup in the
 * Koin root scope with the stored qualifier and parameter supplier, so nothing is held between
 * calls.
 */
package com.dalsaLix.manager.ads

import com.dalsaLix.storage.domain.storage.AdsPreferenceHelper
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class AdsPreferenceHelperInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> AdsPreferenceHelper {
    override fun invoke(): AdsPreferenceHelper =
        component.getKoin().scopeRegistry.rootScope.get(AdsPreferenceHelper::class, qualifier, parameters)
}
