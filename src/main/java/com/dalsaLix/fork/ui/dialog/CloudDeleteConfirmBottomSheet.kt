/*
 * Asks for typed confirmation before a cloud delete: the input callback given to InputBottomSheet
 * runs onPassed and returns true only when the text exactly equals the fixed digit string, and
 * returns false otherwise.
 */
package com.dalsaLix.fork.ui.dialog

import com.dalsaLix.fork.extensions.forkString
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.ChatActivity

class CloudDeleteConfirmBottomSheet(
    private val fragment: BaseFragment,
    private val onPassed: Runnable
) : InputBottomSheet(
    fragment.parentActivity,
    null,
    forkString(R.string.settings_interface_delete_cloud_confirmation),
    null,
    null,
    forkString(R.string.cloud_clear_or_delete_captcha_alert_message),
    forkString(R.string.cloud_clear_or_delete_captcha_alert_positive_button),
    fragment.resourceProvider,
    { input ->
        if (input == "0123456789") {
            onPassed.run()
            true
        } else {
            false
        }
    },
) {

    // Inside a ChatActivity, the keyboard stops resizing the window while the sheet is open.
    init {
        (fragment as? ChatActivity)?.let {
            AndroidUtilities.requestAdjustNothing(it.parentActivity, it.classGuid)
        }
    }

    // Restores adjust-resize for the chat after the superclass has finished dismissing.
    override fun dismissInternal() {
        super.dismissInternal()

        (fragment as? ChatActivity)?.let {
            AndroidUtilities.requestAdjustResize(it.parentActivity, it.classGuid)
        }
    }

    companion object
}
