package com.dalsaLix.storage.domain.di.module

import com.dalsaLix.storage.domain.interactor.sync.SyncInteractor
import com.dalsaLix.storage.domain.interactor.todo.ToDoInteractor
import org.koin.core.module.Module
import org.koin.dsl.module

/** The interactors whose repositories aren't bound yet; not among the domain modules until they are. */
val pendingInteractorModule: Module = module {
    single { SyncInteractor(get(), get()) }
    single { ToDoInteractor(get(), get()) }
}
