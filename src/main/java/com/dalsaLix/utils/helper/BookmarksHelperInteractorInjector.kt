/*
 * Lazy provider of BookmarksInteractor. Each invoke resolves the interactor from the Koin root
 * scope of the given component, passing the optional qualifier and parameters through. Lookup
 * therefore happens on each call, not when this object is built.
 */
package com.dalsaLix.utils.helper

import com.dalsaLix.storage.domain.interactor.bookmarks.BookmarksInteractor
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class BookmarksHelperInteractorInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier? = null,
    private val parameters: (() -> ParametersHolder)? = null
) : kotlin.Function0<com.dalsaLix.storage.domain.interactor.bookmarks.BookmarksInteractor?> {
    override fun invoke(): com.dalsaLix.storage.domain.interactor.bookmarks.BookmarksInteractor? {
        return component.getKoin().scopeRegistry.rootScope.get(BookmarksInteractor::class, qualifier, parameters)
    }
}
