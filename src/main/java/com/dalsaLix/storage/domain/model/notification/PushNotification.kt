/*
 * Serializable push notification payload, where image and badge may be null.
 */
package com.dalsaLix.storage.domain.model.notification

import kotlinx.serialization.Serializable

@Serializable
class PushNotification(
    val title: String,
    val text: String,
    val link: String,
    val image: String?,
    private val badge: String?
)
