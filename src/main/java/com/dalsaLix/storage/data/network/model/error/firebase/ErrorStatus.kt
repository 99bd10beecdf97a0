/*
 * Twelve general status constants implementing IErrorStatus. The enum has no fields, companion or
 * message lookup, so each constant carries only its name and ordinal and is compared by identity.
 */
package com.dalsaLix.storage.data.network.model.error.firebase

import com.dalsaLix.storage.data.network.model.error.IErrorStatus

enum class ErrorStatus : IErrorStatus {
    UNAUTHORIZED,
    REFRESH_TOKEN_NOT_FOUND,
    VALIDATION_ERROR,
    USER_NOT_FOUND,
    TRANSLATION_UNSUPPORTED_LANGUAGE,
    VOICE_TO_TEXT_AUDIO_TOO_LONG,
    ERR_INLINE_AUTH_NOT_FOUND,
    ERR_INLINE_AUTH_MISMATCHED,
    UNKNOWN_SERVER_ERROR,
    ERR_TEMPORARY_SERVICE_FAILURE,
    ERR_STATE_HAS_BEEN_MODIFIED,
    ERR_PLAY_PURCHASE_TOKEN_ALREADY_USED;
}
