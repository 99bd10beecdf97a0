/*
 * Declares stored ad-platform bot identity, app link and an enabled flag.
 */
package com.dalsaLix.storage.domain.storage

interface AdsPlatformPreferenceHelper: BasePreferenceHelper {
    var botId: Long
    var botUsername: String?
    var appLink: String?
    var isFeatureEnabled: Boolean
}
