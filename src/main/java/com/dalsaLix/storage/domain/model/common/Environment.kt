/*
 * Names the two environments the app can run in.
 */
package com.dalsaLix.storage.domain.model.common

enum class Environment {

    PRODUCTION, STAGE;

    companion object {

        /**
         * Matching is exact and case-sensitive, so any unknown name, such as "stage", falls back
         * to PRODUCTION.
         */
        fun map(environmentName: String) =
            Environment.entries.find { it.name == environmentName } ?: PRODUCTION
    }
}
