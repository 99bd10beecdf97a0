/*
 * Three status constants, each usable as an IErrorStatus through the shared interface.
 */
package com.dalsaLix.storage.data.network.model.error.firebase

import com.dalsaLix.storage.data.network.model.error.IErrorStatus

enum class AiErrorStatus : IErrorStatus {
    ERR_NOT_ENOUGH_AI_CREDITS,
    ERR_SUMMARY_ALREADY_IN_PROGRESS,
    ERR_QUOTA_LIMIT_EXCEEDED,
}
