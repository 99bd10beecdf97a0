package com.dalsaLix.storage.domain.di.module

import com.dalsaLix.storage.domain.interactor.klipy.KlipyInteractor
import com.dalsaLix.storage.domain.interactor.mini_apps.MiniAppsInteractor
import com.dalsaLix.storage.domain.interactor.profile_mark.ProfileMarkInteractor
import com.dalsaLix.storage.domain.interactor.sync.SyncInteractor
import com.dalsaLix.storage.domain.interactor.todo.ToDoInteractor
import org.koin.core.module.Module
import org.koin.dsl.module

/** The interactors whose repositories aren't bound yet; not among the domain modules until they are. */
val pendingInteractorModule: Module = module {
    single { KlipyInteractor(get(), get()) }
    single { MiniAppsInteractor(get(), get()) }
    single { ProfileMarkInteractor(get(), get()) }
    single { SyncInteractor(get(), get()) }
    single { ToDoInteractor(get(), get()) }
}
