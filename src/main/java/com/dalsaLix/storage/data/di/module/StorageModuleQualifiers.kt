/*
 * Holds Koin named qualifiers, each named after its own property, for choosing between bindings of
 * the same type.
 */
package com.dalsaLix.storage.data.di.module

import org.koin.core.qualifier.named

object StorageModuleQualifiers {

    val SCOPED_APP_PREFERENCE_HELPER = named("SCOPED_APP_PREFERENCE_HELPER")
    val SCOPED_FORK_PREMIUM_PREFERENCE_HELPER =
        named("SCOPED_FORK_PREMIUM_PREFERENCE_HELPER")

}
