/*
 * Collects the domain layer's Koin modules, exposed to Java as domainModulesList().
 */
package com.dalsaLix.storage.domain.di

import com.dalsaLix.storage.domain.di.module.interactorModule

var domainModules = listOf(
    interactorModule
)

@JvmName("domainModulesList")
fun getDomainModules() = domainModules
