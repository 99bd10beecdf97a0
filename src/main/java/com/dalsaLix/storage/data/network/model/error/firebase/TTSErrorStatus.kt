/*
 * Three field-less IErrorStatus constants, each carrying only its name and ordinal.
 */
package com.dalsaLix.storage.data.network.model.error.firebase

import com.dalsaLix.storage.data.network.model.error.IErrorStatus

enum class TTSErrorStatus : IErrorStatus {
    ERR_TTS_IN_PROGRESS,
    ERR_TTS_DAILY_OVERUSED,
    ERR_TTS_MONTHLY_OVERUSED
}
