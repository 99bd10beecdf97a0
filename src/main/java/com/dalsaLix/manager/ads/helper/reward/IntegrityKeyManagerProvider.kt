/*
 * Looks up an IntegrityKeyManager in the Koin root scope on every call, using the stored qualifier
 * and parameter supplier, so the lookup can be passed around as a plain function returning the
 * manager.
 */
package com.dalsaLix.manager.ads.helper.reward

import com.dalsaLix.storage.data.network.interceptor.integrity.IntegrityKeyManager
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class IntegrityKeyManagerProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val function: (() -> ParametersHolder)?,
) : () -> IntegrityKeyManager {
    override fun invoke(): IntegrityKeyManager {
        return component.getKoin().scopeRegistry.rootScope
            .get(IntegrityKeyManager::class, qualifier, function)
    }
}
