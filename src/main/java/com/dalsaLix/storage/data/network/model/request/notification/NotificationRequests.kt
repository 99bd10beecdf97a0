package com.dalsaLix.storage.data.network.model.request.notification

import kotlinx.serialization.Serializable

/** Ties the push token to the signed-in accounts. */
@Serializable
data class SyncPushTokenRequest(
    val token: String,
    val accounts: List<String>,
)

@Serializable
data class RotatePushTokenRequest(
    val oldPushToken: String,
    val newPushToken: String,
)

@Serializable
data class PushTokenLanguageRequest(
    val pushToken: String,
    val language: String,
)

/** Registers a push token with no signed-in account. */
@Serializable
data class RegisterAnonymousPushRequest(
    val uid: String,
)
