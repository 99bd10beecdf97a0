/*
 * Implements ActionGateway's UI actions. One shows a snackbar on the activity's content view that
 * stays until it is dismissed. The other asks the app to close its activities by posting
 * closeOtherAppActivities to the global NotificationCenter.
 */
package com.dalsaLix.gateway.impl

import android.app.Activity
import android.content.Context
import com.google.android.material.snackbar.Snackbar
import com.dalsaLix.storage.domain.gateway.ActionGateway
import org.telegram.messenger.NotificationCenter

class ActionGatewayImpl(private val context: Context) : ActionGateway {
    override fun showInfinitySnackBar(
        activity: Activity,
        text: String,
        buttonText: String,
        action: () -> Unit
    ) {
        // The !! throws if the activity has no content view, for example before setContentView has
        // been called.
        val snackBar = Snackbar.make(
            activity.window.decorView.findViewById<android.view.View>(android.R.id.content)!!,
            text,
            Snackbar.LENGTH_INDEFINITE
        )

        // With an empty buttonText no button is added, so action can never be invoked from this
        // snackbar.
        if (buttonText.isNotEmpty()) {
            snackBar.setAction(buttonText) {
                action.invoke()
            }
        }

        snackBar.show()
    }

    override fun finishApplication() {
        NotificationCenter.getGlobalInstance().postNotificationName(
            NotificationCenter.closeOtherAppActivities,
            true
        )
    }
}
