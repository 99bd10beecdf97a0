/*
 * Defers fetching the Telegram API from the root Koin scope until the function is invoked, and
 * repeats the lookup on every call.
 */
package com.dalsaLix.utils.helper.daily_checkin

import com.dalsaLix.manager.TelegramApi
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

// Resolves TelegramApi from the root Koin scope.
class TelegramApiLookup(
    val component: KoinComponent,
    val qualifier: Qualifier?,
    val function: (() -> ParametersHolder)?,
) : () -> TelegramApi? {
    /**
     * The non-null return narrows the nullable supertype, and an absent definition makes Koin
     * throw.
     */
    override fun invoke(): TelegramApi {
        return component
            .getKoin()
            .scopeRegistry
            .rootScope
            .get(
                TelegramApi::class,
                qualifier,
                function
            )
    }
}
