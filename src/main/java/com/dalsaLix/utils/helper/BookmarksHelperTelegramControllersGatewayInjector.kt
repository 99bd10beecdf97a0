/*
 * Lazy provider of TelegramControllersGateway. Each invoke resolves it from the component's Koin
 * root scope, forwarding the optional qualifier and parameters factory. Building this object
 * triggers no lookup.
 */
package com.dalsaLix.utils.helper

import com.dalsaLix.gateway.TelegramControllersGateway
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class BookmarksHelperTelegramControllersGatewayInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier? = null,
    private val parameters: (() -> ParametersHolder)? = null
) : kotlin.Function0<com.dalsaLix.gateway.TelegramControllersGateway?> {
    override fun invoke(): com.dalsaLix.gateway.TelegramControllersGateway? {
        return component.getKoin().scopeRegistry.rootScope.get(TelegramControllersGateway::class, qualifier, parameters)
    }
}
