/*
 * Turns a failed ApiBaseResponse into an ErrorModel for callers. handleError logs the raw
 * response, converts its code into a GlobalApiErrorCode with GlobalApiErrorCode.map and then
 * chooses a status for that code. The status comes from one of several feature enums (general,
 * push, premium, to-do, AI, TTS, ads, shop, integrity) that share the IErrorStatus type. The
 * chosen status is then packaged with the response's message, code and status name. Any code
 * without a branch falls back to ApiErrorHandler's BAD_RESPONSE status rather than failing.
 */
package com.dalsaLix.storage.data.network.handlers.impl

import com.dalsaLix.storage.data.network.handlers.model.GlobalApiErrorCode
import com.dalsaLix.storage.data.network.model.error.ErrorModel
import com.dalsaLix.storage.data.network.model.error.IErrorStatus
import com.dalsaLix.storage.data.network.model.error.firebase.AdvertisementErrorStatus
import com.dalsaLix.storage.data.network.model.error.firebase.AiErrorStatus
import com.dalsaLix.storage.data.network.model.error.firebase.ErrorStatus
import com.dalsaLix.storage.data.network.model.error.firebase.ForkPremiumErrorStatus
import com.dalsaLix.storage.data.network.model.error.firebase.IntegrityErrorStatus
import com.dalsaLix.storage.data.network.model.error.firebase.PushErrorStatus
import com.dalsaLix.storage.data.network.model.error.firebase.ShopErrorStatus
import com.dalsaLix.storage.data.network.model.error.firebase.TTSErrorStatus
import com.dalsaLix.storage.data.network.model.error.firebase.ToDoErrorStatus
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import timber.log.Timber

/**
 * Both the class and handleError are open, so a subclass can handle extra codes itself and pass
 * the rest to super.handleError to keep this mapping.
 */
open class FirebaseFunctionsErrorHandler {
    /**
     * A null response is accepted: the code passed to GlobalApiErrorCode.map is then null, and the
     * message, code and status name in the resulting ErrorModel are null too.
     */
    open fun handleError(response: ApiBaseResponse<*>?): ErrorModel {
        // Logs on every call, under the tag "ErrorHandler" at error level; for a null response the
        // logged text is "null".
        Timber.tag("ErrorHandler").e(response.toString())
        // Statuses come from different enums behind IErrorStatus, so callers may have to check the
        // enum type as well as the value. A new server code needs both an entry in
        // GlobalApiErrorCode and a branch here, or it ends up as BAD_RESPONSE.
        val errorStatus: IErrorStatus = when (GlobalApiErrorCode.map(response?.code)) {
            GlobalApiErrorCode.ERR_TARGET_USER_NOT_FOUND_IN_IME -> ErrorStatus.USER_NOT_FOUND
            GlobalApiErrorCode.ERR_USER_NOT_AUTH -> ErrorStatus.UNAUTHORIZED
            GlobalApiErrorCode.ERR_VALIDATION_FAILED -> ErrorStatus.VALIDATION_ERROR
            // Two different refresh-token codes lead to the same status, so a caller cannot tell
            // them apart.
            GlobalApiErrorCode.ERR_REFRESH_TOKEN_NOT_FOUND,
            GlobalApiErrorCode.REFRESH_TOKEN_ABSENT -> ErrorStatus.REFRESH_TOKEN_NOT_FOUND
            GlobalApiErrorCode.ERR_NOT_VALID_LANGUAGE_CODE -> ErrorStatus.TRANSLATION_UNSUPPORTED_LANGUAGE
            GlobalApiErrorCode.ERR_AUDIO_TOO_LONG -> ErrorStatus.VOICE_TO_TEXT_AUDIO_TOO_LONG
            GlobalApiErrorCode.ERR_INLINE_AUTH_NOT_FOUND -> ErrorStatus.ERR_INLINE_AUTH_NOT_FOUND
            GlobalApiErrorCode.ERR_INLINE_AUTH_MISMATCHED -> ErrorStatus.ERR_INLINE_AUTH_MISMATCHED
            GlobalApiErrorCode.UNKNOWN_SERVER_ERROR -> ErrorStatus.UNKNOWN_SERVER_ERROR
            GlobalApiErrorCode.ERR_TEMPORARY_SERVICE_FAILURE -> ErrorStatus.ERR_TEMPORARY_SERVICE_FAILURE
            GlobalApiErrorCode.ERR_PUSH_TOKEN_DUPLICATION -> PushErrorStatus.ERR_PUSH_TOKEN_DUPLICATION
            GlobalApiErrorCode.ERR_PUSH_TOKEN_NOT_FOUND -> PushErrorStatus.ERR_PUSH_TOKEN_NOT_FOUND
            GlobalApiErrorCode.ERR_PUSH_TOKEN_IS_DEAD -> PushErrorStatus.ERR_PUSH_TOKEN_IS_DEAD
            GlobalApiErrorCode.ERR_PUSH_ALLOWANCE_IS_INVALID -> PushErrorStatus.ERR_PUSH_ALLOWANCE_IS_INVALID
            // Premium codes use the ForkPremiumErrorStatus enum, while the purchase-token and
            // modified-state codes below go back to the general ErrorStatus enum.
            GlobalApiErrorCode.ERR_PREMIUM_SUBSCRIPTION_REQUIRED -> ForkPremiumErrorStatus.PREMIUM_SUBSCRIPTION_REQUIRED
            GlobalApiErrorCode.ERR_DEMO_PREMIUM_COOLDOWN -> ForkPremiumErrorStatus.ERR_DEMO_PREMIUM_COOLDOWN
            GlobalApiErrorCode.ERR_DEMO_PREMIUM_ADS_NOT_CONFIRMED -> ForkPremiumErrorStatus.ERR_DEMO_PREMIUM_ADS_NOT_CONFIRMED
            GlobalApiErrorCode.ERR_PLAY_PURCHASE_TOKEN_ALREADY_USED -> ErrorStatus.ERR_PLAY_PURCHASE_TOKEN_ALREADY_USED
            GlobalApiErrorCode.ERR_STATE_HAS_BEEN_MODIFIED -> ErrorStatus.ERR_STATE_HAS_BEEN_MODIFIED
            GlobalApiErrorCode.ERR_TASK_CREATION_LIMIT_EXCEEDED -> ToDoErrorStatus.TASK_CREATION_LIMIT_EXCEEDED
            GlobalApiErrorCode.ERR_FOLDER_CREATION_LIMIT_EXCEEDED -> ToDoErrorStatus.FOLDER_CREATION_LIMIT_EXCEEDED
            GlobalApiErrorCode.ERR_FOLDER_NOT_FOUND -> ToDoErrorStatus.FOLDER_NOT_FOUND
            GlobalApiErrorCode.ERR_ALREADY_FOLDER_PARTICIPANT -> ToDoErrorStatus.ALREADY_FOLDER_PARTICIPANT
            GlobalApiErrorCode.ERR_INVITE_LINK_NOT_ACTIVE -> ToDoErrorStatus.INVITE_LINK_NOT_ACTIVE
            GlobalApiErrorCode.ERR_NOT_ENOUGH_AI_CREDITS -> AiErrorStatus.ERR_NOT_ENOUGH_AI_CREDITS
            GlobalApiErrorCode.ERR_SUMMARY_ALREADY_IN_PROGRESS -> AiErrorStatus.ERR_SUMMARY_ALREADY_IN_PROGRESS
            GlobalApiErrorCode.ERR_QUOTA_LIMIT_EXCEEDED -> AiErrorStatus.ERR_QUOTA_LIMIT_EXCEEDED
            GlobalApiErrorCode.ERR_TTS_IN_PROGRESS -> TTSErrorStatus.ERR_TTS_IN_PROGRESS
            GlobalApiErrorCode.ERR_TTS_DAILY_OVERUSED -> TTSErrorStatus.ERR_TTS_DAILY_OVERUSED
            GlobalApiErrorCode.ERR_TTS_MONTHLY_OVERUSED -> TTSErrorStatus.ERR_TTS_MONTHLY_OVERUSED
            GlobalApiErrorCode.ERR_NO_ADS_AVAILABLE -> AdvertisementErrorStatus.ERR_NO_ADS_AVAILABLE
            GlobalApiErrorCode.ERR_SHOP_PAYMENT_METHOD_UNAVAILABLE -> ShopErrorStatus.PAYMENT_METHOD_UNAVAILABLE
            GlobalApiErrorCode.ERR_SHOP_INVALID_SELECTION -> ShopErrorStatus.INVALID_SELECTION
            // Three recipient codes collapse into RECIPIENT_INVALID. Only RECIPIENT_HAS_PREMIUM
            // keeps its own status.
            GlobalApiErrorCode.ERR_SHOP_RECIPIENT_NOT_FOUND,
            GlobalApiErrorCode.ERR_SHOP_RECIPIENT_NOT_USER,
            GlobalApiErrorCode.ERR_SHOP_RECIPIENT_IS_BOT -> ShopErrorStatus.RECIPIENT_INVALID
            GlobalApiErrorCode.ERR_SHOP_RECIPIENT_HAS_PREMIUM -> ShopErrorStatus.RECIPIENT_HAS_PREMIUM
            GlobalApiErrorCode.ERR_INTEGRITY_BAD_CHALLENGE -> IntegrityErrorStatus.ERR_INTEGRITY_BAD_CHALLENGE
            GlobalApiErrorCode.ERR_INTEGRITY_BAD_SIGNATURE -> IntegrityErrorStatus.ERR_INTEGRITY_BAD_SIGNATURE
            GlobalApiErrorCode.ERR_INTEGRITY_BAD_DEVICE -> IntegrityErrorStatus.ERR_INTEGRITY_BAD_DEVICE
            GlobalApiErrorCode.ERR_INTEGRITY_IS_MISSING -> IntegrityErrorStatus.ERR_INTEGRITY_IS_MISSING
            GlobalApiErrorCode.ERR_INTEGRITY_PACKAGE_MISMATCH -> IntegrityErrorStatus.ERR_INTEGRITY_PACKAGE_MISMATCH
            // The fallback branch that follows uses the nested ErrorStatus of ApiErrorHandler, not
            // the imported firebase ErrorStatus used in the branches above.
            GlobalApiErrorCode.ERR_INTEGRITY_UNAVAILABLE -> IntegrityErrorStatus.ERR_INTEGRITY_UNAVAILABLE
            else -> ApiErrorHandler.ErrorStatus.BAD_RESPONSE
        }

        // Arguments are positional: message, then null, the chosen status, null, the raw code and
        // the name of the response status. The second and fourth slots are always null from this
        // handler.
        return ErrorModel(
            response?.message,
            null,
            errorStatus,
            null,
            response?.code,
            response?.status?.name,
        )
    }
}
