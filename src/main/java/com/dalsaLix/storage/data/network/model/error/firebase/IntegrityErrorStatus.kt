/*
 * Six IErrorStatus constants; valueOf looks them up by exact name, so renaming one makes that
 * lookup throw IllegalArgumentException.
 */
package com.dalsaLix.storage.data.network.model.error.firebase

import com.dalsaLix.storage.data.network.model.error.IErrorStatus

enum class IntegrityErrorStatus : IErrorStatus {
    ERR_INTEGRITY_BAD_CHALLENGE,
    ERR_INTEGRITY_BAD_SIGNATURE,
    ERR_INTEGRITY_BAD_DEVICE,
    ERR_INTEGRITY_IS_MISSING,
    ERR_INTEGRITY_PACKAGE_MISMATCH,
    ERR_INTEGRITY_UNAVAILABLE;
}
