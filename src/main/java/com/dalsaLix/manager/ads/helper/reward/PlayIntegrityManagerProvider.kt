/*
 * Looks up a PlayIntegrityManager in the Koin root scope on every invocation, using the stored
 * qualifier and parameter supplier, so callers can hold the lookup as a plain function.
 */
package com.dalsaLix.manager.ads.helper.reward

import com.dalsaLix.storage.data.network.interceptor.integrity.PlayIntegrityManager
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class PlayIntegrityManagerProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val function: (() -> ParametersHolder)?,
) : () -> PlayIntegrityManager {
    override fun invoke(): PlayIntegrityManager =
        component.getKoin().scopeRegistry.rootScope.get(PlayIntegrityManager::class, qualifier, function)
}
