package com.dalsaLix.storage.data.di

import com.dalsaLix.storage.data.di.module.dataUtilsModule
import com.dalsaLix.storage.data.di.module.managersModule
import com.dalsaLix.storage.data.di.module.networkModule
import com.dalsaLix.storage.data.di.module.preferencesModule
import com.dalsaLix.storage.data.di.module.repositoryModule
import com.dalsaLix.storage.data.locale.db.database.databaseModule
import org.koin.core.module.Module

/**
 * Modules the data layer contributes to dependency injection.
 */
val dataModules: List<Module> = listOf(
    networkModule,
    dataUtilsModule,
    preferencesModule,
    repositoryModule,
    managersModule,
    databaseModule,
)
