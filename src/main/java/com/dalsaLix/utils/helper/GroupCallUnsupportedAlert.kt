/*
 * Lets callers check before adding group call participants whether the action must be blocked,
 * showing an OK-only dialog in that case.
 */
package com.dalsaLix.utils.helper

import android.app.Activity
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.manager.connection.StableConnectionManager
import com.dalsaLix.model.dialog.DialogModel
import com.dalsaLix.utils.dialogs.DialogUtils
import org.telegram.messenger.R

/**
 * Shows an alert instead of adding group call participants while Telegram is carried
 * by the stable connection.
 */
object GroupCallUnsupportedAlert {

    @JvmStatic
    fun interceptAddParticipants(activity: Activity): Boolean {
        if (!StableConnectionManager.isCarryingTelegram()) {
            return false
        }
        DialogUtils.createDialog(
            context = activity,
            model = DialogModel(
                message = forkString(R.string.voip_group_call_unsupported_alert_message),
                positiveButtonText = forkString(R.string.common_ok),
            )
        ).show()
        // True tells the caller the add was handled here and must not continue; false means
        // proceed normally.
        return true
    }

}
