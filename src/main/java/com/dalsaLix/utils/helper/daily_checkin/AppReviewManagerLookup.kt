/*
 * Wraps a Koin lookup in a no-argument function, so the dependency is fetched only when the
 * function is invoked and never while this object is constructed.
 */
package com.dalsaLix.utils.helper.daily_checkin

import com.dalsaLix.storage.data.manager.review.AppReviewManager
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

// Resolves AppReviewManager from the root Koin scope.
class AppReviewManagerLookup(
    val component: KoinComponent,
    val qualifier: Qualifier?,
    val function: (() -> ParametersHolder)?,
) : () -> AppReviewManager? {
    /**
     * The non-null return narrows the nullable function type. A null qualifier selects the
     * unqualified definition, and Koin throws if no definition is registered.
     */
    override fun invoke(): AppReviewManager {
        return component
            .getKoin()
            .scopeRegistry
            .rootScope
            .get(
                AppReviewManager::class,
                qualifier,
                function
            )
    }
}
