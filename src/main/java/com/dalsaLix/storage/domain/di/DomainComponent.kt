package com.dalsaLix.storage.domain.di

import com.dalsaLix.storage.domain.di.module.interactorModule

private var domainModules = listOf(
    interactorModule
)

/**
 * Modules the domain layer contributes to dependency injection.
 */
fun getDomainModules() = domainModules
