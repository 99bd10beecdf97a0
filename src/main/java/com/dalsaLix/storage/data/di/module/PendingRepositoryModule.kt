package com.dalsaLix.storage.data.di.module

import com.dalsaLix.storage.data.repository.sync.SyncRepositoryImpl
import com.dalsaLix.storage.data.repository.todo.ToDoRepositoryImpl
import com.dalsaLix.storage.domain.repository.sync.SyncRepository
import com.dalsaLix.storage.domain.repository.todo.ToDoRepository
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * The repositories whose implementations don't compile yet (their APIs, mappers and DAOs disagree);
 * not among dataModules until they do.
 */
val pendingRepositoryModule: Module = module {
    single<SyncRepository> { SyncRepositoryImpl(get(), get(), get(), get()) }
    single<ToDoRepository> { ToDoRepositoryImpl(get(), get(), get(), get(), get(), get(), get()) }
}
