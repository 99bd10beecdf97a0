/*
 * Four IErrorStatus constants, exposed in declaration order through entries or values().
 */
package com.dalsaLix.storage.data.network.model.error.firebase

import com.dalsaLix.storage.data.network.model.error.IErrorStatus

enum class PushErrorStatus: IErrorStatus {
    ERR_PUSH_TOKEN_DUPLICATION,
    ERR_PUSH_TOKEN_NOT_FOUND,
    ERR_PUSH_TOKEN_IS_DEAD,
    ERR_PUSH_ALLOWANCE_IS_INVALID;
}
