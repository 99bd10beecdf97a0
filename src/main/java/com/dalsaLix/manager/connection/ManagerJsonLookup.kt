/*
 * Holds what is needed to fetch the Json instance from Koin later, so resolution waits until the
 * function is invoked.
 */
package com.dalsaLix.manager.connection

import kotlinx.serialization.json.Json
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Lazy root-scope lookup of [Json].
 */
class ManagerJsonLookup(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> Json {

    /**
     * Resolves from the root scope on every call, whatever scope the component itself uses.
     */
    override fun invoke(): Json =
        component.getKoin().scopeRegistry.rootScope.get(
            Json::class,
            qualifier,
            parameters,
        )
}
