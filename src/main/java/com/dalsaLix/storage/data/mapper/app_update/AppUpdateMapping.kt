/*
 * Copies an app update response's version name and force-required flag into a domain AppUpdate.
 */
package com.dalsaLix.storage.data.mapper.app_update

import com.dalsaLix.storage.data.network.model.response.app_update.AppUpdateResponse
import com.dalsaLix.storage.domain.model.app_update.AppUpdate

fun AppUpdateResponse.mapToDomain() = AppUpdate(
    versionName = versionName,
    isForceRequired = isForceRequired,
)
