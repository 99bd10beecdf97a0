/*
 * Wraps a Koin root-scope lookup of AdvertisementInteractor in a function object, so a caller can
 * hold the supplier and resolve the interactor only when invoked, with the stored qualifier and
 * parameters.
 */
package com.dalsaLix.manager.ads

import com.dalsaLix.storage.domain.interactor.advertisement.AdvertisementInteractor
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class AdvertisementInteractorInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> AdvertisementInteractor {
    override fun invoke(): AdvertisementInteractor =
        component.getKoin().scopeRegistry.rootScope.get(AdvertisementInteractor::class, qualifier, parameters)
}
